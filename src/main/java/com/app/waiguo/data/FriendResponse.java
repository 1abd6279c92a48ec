/*
 * Reply with an error code and a list of FriendEntity profiles.
 */
package com.app.waiguo.data;

import java.util.ArrayList;

public class FriendResponse {
	private int errorCode;
	private ArrayList<FriendEntity> result;

	public int getErrorCode() {
		return errorCode;
	}

	public ArrayList<FriendEntity> getResult() {
		return result;
	}
}
