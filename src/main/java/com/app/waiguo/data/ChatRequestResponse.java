/*
 * Reply with an error code and one chat message.
 */
package com.app.waiguo.data;

public class ChatRequestResponse {
	private int errorCode;
	private ChatEntity result;

	public int getErrorCode() {
		return errorCode;
	}

	public ChatEntity getResult() {
		return result;
	}
}
