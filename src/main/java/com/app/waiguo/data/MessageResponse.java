/*
 * Pairs an error code with a list of MessageEntity results.
 */
package com.app.waiguo.data;

import java.util.ArrayList;

public class MessageResponse {
	private int errorCode;
	private ArrayList<MessageEntity> result;

	public int getErrorCode() {
		return errorCode;
	}

	public ArrayList<MessageEntity> getResult() {
		return result;
	}
}
