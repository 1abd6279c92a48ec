/*
 * Reply with an error code and a result whose only content is a count.
 */
package com.app.waiguo.data;

public class FriendRequestResponse {
	private int errorCode;
	private CountData result;

	public int getErrorCode() {
		return errorCode;
	}

	public CountData getResult() {
		return result;
	}

	public static class CountData {
		private int count;

		public int getCount() {
			return count;
		}
	}
}
