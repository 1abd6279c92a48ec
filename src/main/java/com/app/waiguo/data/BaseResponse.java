/*
 * Holds an error code and a result object whose only field is a url. Neither can be changed from
 * outside.
 */
package com.app.waiguo.data;

/**
 * Answer of calls that only report an error code; image/upload also returns the stored file's
 * url.
 */
public class BaseResponse {
	private int errorCode;
	private UploadData result;

	public int getErrorCode() {
		return errorCode;
	}

	public UploadData getResult() {
		return result;
	}

	public static class UploadData {
		private String url;

		public String getUrl() {
			return url;
		}
	}
}
