/*
 * Holds a single read-only language name and is Serializable.
 */
package com.app.waiguo.data;

import java.io.Serializable;

public class LearningLang implements Serializable {
	private String lang_name;

	public String getLang_name() {
		return lang_name;
	}
}
