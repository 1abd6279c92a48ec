/*
 * Holds a nationality's id, English and Chinese names and icon, all read-only, plus a settable
 * sortLetters used for ordering.
 */
package com.app.waiguo.data;

import java.io.Serializable;

public class NationalityEntity implements Serializable {
	private int id;
	private String english;
	private String chinese;
	private String icon;
	private String sortLetters;

	public int getId() {
		return id;
	}

	public String getEnglish() {
		return english;
	}

	public String getChinese() {
		return chinese;
	}

	public String getIcon() {
		return icon;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	/**
	 * PinyinComparator calls equals on this value, so it must be set before a sort.
	 */
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
