/*
 * Wraps a list of LearnTargetEntity results and has no error code.
 */
package com.app.waiguo.data;

import java.util.ArrayList;

public class LearnTargetResponse {
	private ArrayList<LearnTargetEntity> result;

	public ArrayList<LearnTargetEntity> getResult() {
		return result;
	}
}
