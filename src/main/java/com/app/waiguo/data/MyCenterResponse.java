/*
 * Pairs an error code with a MyCenter result.
 */
package com.app.waiguo.data;

public class MyCenterResponse {
	private int errorCode;
	private MyCenter result;

	public int getErrorCode() {
		return errorCode;
	}

	public MyCenter getResult() {
		return result;
	}
}
