/*
 * Holds one read-only translated string, dst.
 */
package com.app.waiguo.data;

public class TranslateEntity {
	private String dst;

	public String getDst() {
		return dst;
	}
}
