/*
 * Holds four read-only values: an int ret, access_token, openid and an int expires_in.
 */
package com.app.waiguo.data;

public class QQLoninEntity {
	private int ret;
	private String access_token;
	private String openid;
	private int expires_in;

	public int getRet() {
		return ret;
	}

	public String getAccess_token() {
		return access_token;
	}

	public String getOpenid() {
		return openid;
	}

	public int getExpires_in() {
		return expires_in;
	}
}
