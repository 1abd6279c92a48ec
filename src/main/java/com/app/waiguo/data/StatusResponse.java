/*
 * Pairs an error code with a StatusEntity result.
 */
package com.app.waiguo.data;

public class StatusResponse {
	private int errorCode;
	private StatusEntity result;

	public int getErrorCode() {
		return errorCode;
	}

	public StatusEntity getResult() {
		return result;
	}
}
