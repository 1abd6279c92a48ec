/*
 * Holds two read-only ints, status and uid.
 */
package com.app.waiguo.data;

public class StatusEntity {
	private int status;
	private int uid;

	public int getStatus() {
		return status;
	}

	public int getUid() {
		return uid;
	}
}
