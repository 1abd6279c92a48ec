/*
 * One language a user speaks well: its id, a numeric level and a display name. It is Serializable,
 * as FriendEntity requires.
 */
package com.app.waiguo.data;

import java.io.Serializable;

public class GoodLanguage implements Serializable {
	private int lang_id;
	private int lang_level;
	private String lang_name;

	public int getLang_id() {
		return lang_id;
	}

	public int getLang_level() {
		return lang_level;
	}

	public String getLang_name() {
		return lang_name;
	}
}
