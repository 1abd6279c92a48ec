/*
 * Holds a single read-only nickname.
 */
package com.app.waiguo.data;

public class QQUserInfo {
	private String nickname;

	public String getNickname() {
		return nickname;
	}
}
