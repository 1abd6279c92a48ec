// Stand-in for the QQ sign-in SDK: the token a signed-in Tencent instance holds.
package com.tencent.connect.auth;

public class QQToken {
	private String appId;
	private String accessToken;
	private String expiresIn;
	private String openId;

	public QQToken(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
