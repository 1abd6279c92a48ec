/*
 * An error code and a LoginEntity result, plus a second StepEntity kept at the top level beside
 * the one inside result.
 */
package com.app.waiguo.data;

public class LoginResponse {
	private int errorCode;
	private LoginEntity result;
	private StepEntity step;

	public int getErrorCode() {
		return errorCode;
	}

	public LoginEntity getResult() {
		return result;
	}

	public StepEntity getStep() {
		return step;
	}
}
