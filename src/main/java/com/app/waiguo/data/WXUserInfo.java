/*
 * Three read-only strings; because two different answers share this class, one instance may hold
 * only some of them.
 */
package com.app.waiguo.data;

/**
 * WeChat's sign-in service answers: sns/oauth2/access_token (access_token, openid) and
 * sns/userinfo (openid, nickname).
 */
public class WXUserInfo {
	private String access_token;
	private String openid;
	private String nickname;

	public String getAccess_token() {
		return access_token;
	}

	public String getOpenid() {
		return openid;
	}

	public String getNickname() {
		return nickname;
	}
}
