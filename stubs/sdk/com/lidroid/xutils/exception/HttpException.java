// Stand-in for the xUtils HTTP library: the failure handed to RequestCallBack.onFailure.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
