/*
 * Holds three read-only ints named goodat, learning and userinfo.
 */
package com.app.waiguo.data;

public class StepEntity {
	private int goodat;
	private int learning;
	private int userinfo;

	public int getGoodat() {
		return goodat;
	}

	public int getLearning() {
		return learning;
	}

	public int getUserinfo() {
		return userinfo;
	}
}
