/*
 * Wraps one VisitsUserinfoEntity under the field userinfo.
 */
package com.app.waiguo.data;

public class VisitsEntity {
	private VisitsUserinfoEntity userinfo;

	public VisitsUserinfoEntity getUserinfo() {
		return userinfo;
	}
}
