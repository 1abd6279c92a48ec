/*
 * Reply with an error code and a list of chat messages.
 */
package com.app.waiguo.data;

import java.util.ArrayList;

public class ChatResponse {
	private int errorCode;
	private ArrayList<ChatEntity> result;

	public int getErrorCode() {
		return errorCode;
	}

	public ArrayList<ChatEntity> getResult() {
		return result;
	}
}
