/*
 * Pairs an error code with a list of NewFriendEntity results.
 */
package com.app.waiguo.data;

import java.util.ArrayList;

public class NewFriendResponse {
	private int errorCode;
	private ArrayList<NewFriendEntity> result;

	public int getErrorCode() {
		return errorCode;
	}

	public ArrayList<NewFriendEntity> getResult() {
		return result;
	}
}
