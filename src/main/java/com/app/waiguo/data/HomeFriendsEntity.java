/*
 * Wraps one friend's VisitsUserinfoEntity as it appears in the home page's friends list.
 */
package com.app.waiguo.data;

public class HomeFriendsEntity {
	private VisitsUserinfoEntity userinfo;

	public VisitsUserinfoEntity getUserinfo() {
		return userinfo;
	}
}
