/*
 * Holds a token, a user id and a StepEntity, all read-only.
 */
package com.app.waiguo.data;

public class LoginEntity {
	private String token;
	private int userid;
	private StepEntity step;

	public String getToken() {
		return token;
	}

	public int getUserid() {
		return userid;
	}

	public StepEntity getStep() {
		return step;
	}
}
