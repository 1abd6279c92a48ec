/*
 * The public fields id, language and type can be written directly; languageId has only a getter,
 * and resId is set only by the constructor.
 */
package com.app.waiguo.data;

/**
 * A language: from config/languages (id, languageId, language), or an app language shown with its
 * image in SystemLanguageActivity. type is the level or target text shown beside it.
 */
public class SystemLanguage {
	public int id;
	public String language;
	public String type;
	private String languageId;
	private int resId;

	/**
	 * Sets only language and resId, which leaves id at 0 and languageId and type null.
	 */
	public SystemLanguage(String language, int resId) {
		this.language = language;
		this.resId = resId;
	}

	public int getId() {
		return id;
	}

	public String getLanguageId() {
		return languageId;
	}

	public String getLanguage() {
		return language;
	}

	public int getResId() {
		return resId;
	}
}
