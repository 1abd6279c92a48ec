// Stand-in for the xUtils HTTP library: holds the request methods HttpUtils.send takes.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		/**
		 * Only POST exists here; xUtils also has GET, PUT, DELETE and others.
		 */
		POST
	}
}
