/*
 * Static helpers that build a hex MD5 digest and a timestamp string.
 */
package com.app.waiguo.util;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MD5Util {

	/** Lower-case hex MD5 of the UTF-8 bytes of s. */
	public static String MD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// b & 0xff turns the signed byte into 0-255, so -1 prints as ff; the 16 digest
				// bytes give 32 hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// The checked lookup and encoding exceptions are rethrown unchecked, so callers need
			// no try block.
			throw new RuntimeException(e);
		}
	}

	/** The current time as "yyyy-MM-dd HH:mm:ss", the format the app's timestamps use. */
	public static String currentTime() {
		// Uses the default time zone and locale, with a new formatter on each call.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
