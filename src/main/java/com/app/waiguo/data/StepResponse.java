/*
 * Pairs an error code with a StepEntity result.
 */
package com.app.waiguo.data;

public class StepResponse {
	private int errorCode;
	private StepEntity result;

	public int getErrorCode() {
		return errorCode;
	}

	public StepEntity getResult() {
		return result;
	}
}
