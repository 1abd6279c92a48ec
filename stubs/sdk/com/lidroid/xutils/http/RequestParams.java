// Stand-in for the xUtils HTTP library: the text and file parts of a multipart/form-data body,
// in the order they were added.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
	private LinkedHashMap<String, Object> bodyParams = new LinkedHashMap<String, Object>();

	public void addBodyParameter(String name, String value) {
		// A repeated name replaces the earlier value at its first position, whereas xUtils keeps
		// both text values.
		bodyParams.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.put(name, file);
	}

	/**
	 * Each value is a String or a File.
	 */
	public Map<String, Object> getBodyParams() {
		return bodyParams;
	}
}
