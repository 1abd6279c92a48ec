/*
 * Holds three read-only counts (friends, new friends and visitors) and a Userinfo;
 * MyCenterResponse carries it as its result.
 */
package com.app.waiguo.data;

public class MyCenter {
	private int friendCount;
	private int newFriendCount;
	private int visitorCount;
	private Userinfo userInfo;

	public int getFriendCount() {
		return friendCount;
	}

	public int getNewFriendCount() {
		return newFriendCount;
	}

	public int getVisitorCount() {
		return visitorCount;
	}

	public Userinfo getUserInfo() {
		return userInfo;
	}
}
