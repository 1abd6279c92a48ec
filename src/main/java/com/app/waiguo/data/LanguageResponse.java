/*
 * Pairs an error code with a list of SystemLanguage entries; the list stays null until something
 * fills it.
 */
package com.app.waiguo.data;

import java.util.ArrayList;

public class LanguageResponse {
	private int errorCode;
	private ArrayList<SystemLanguage> result;

	public int getErrorCode() {
		return errorCode;
	}

	public ArrayList<SystemLanguage> getResult() {
		return result;
	}
}
