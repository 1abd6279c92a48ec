/*
 * Pairs an error code with a HomePageEntity result; both fields are read-only.
 */
package com.app.waiguo.data;

public class HomePageResponse {
	private int errorCode;
	private HomePageEntity result;

	public int getErrorCode() {
		return errorCode;
	}

	public HomePageEntity getResult() {
		return result;
	}
}
