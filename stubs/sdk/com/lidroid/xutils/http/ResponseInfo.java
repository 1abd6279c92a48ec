// Stand-in for the xUtils HTTP library: a successful answer; result is the response body.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
