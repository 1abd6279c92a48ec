/*
 * Holds a read-only user id and avatar.
 */
package com.app.waiguo.data;

public class VisitsUserinfoEntity {
	private int id;
	private String avatar;

	public int getId() {
		return id;
	}

	public String getAvatar() {
		return avatar;
	}
}
