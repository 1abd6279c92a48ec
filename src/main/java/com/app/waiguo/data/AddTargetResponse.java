/*
 * Server reply with an error code and the LearnTargetEntity for the added target.
 */
package com.app.waiguo.data;

public class AddTargetResponse {
	private int errorCode;
	private LearnTargetEntity result;

	public int getErrorCode() {
		return errorCode;
	}

	public LearnTargetEntity getResult() {
		return result;
	}
}
