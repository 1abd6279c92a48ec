/*
 * Pairs an error code with a UserInfoEntity result.
 */
package com.app.waiguo.data;

public class UserinfoResponse {
	private int errorCode;
	private UserInfoEntity result;

	public int getErrorCode() {
		return errorCode;
	}

	public UserInfoEntity getResult() {
		return result;
	}
}
