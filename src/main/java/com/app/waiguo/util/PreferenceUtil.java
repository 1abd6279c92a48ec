/*
 * Holds one static SharedPreferences that init sets and both accessors use; it is the same default
 * file that Util's session methods read and write.
 */
package com.app.waiguo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default SharedPreferences. init must run first; BaseActivity calls
 * it in onCreate.
 */
public class PreferenceUtil {
	private static SharedPreferences mSharedPreferences;

	public static void init(Context context) {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(String key, String defValue) {
		return mSharedPreferences.getString(key, defValue);
	}

	public static void commitString(String key, String value) {
		// commit writes to disk before returning, and its success result is ignored.
		mSharedPreferences.edit().putString(key, value).commit();
	}
}
