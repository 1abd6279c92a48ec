/*
 * Holds a language id, two Info slots and a settable objectives list; every field type is
 * Serializable, so a whole Learning can be serialized.
 */
package com.app.waiguo.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A language being learned: one row per target from user/select (targetInfo) or user/homepage
 * (info); objectives gathers a language's targets.
 */
public class Learning implements Serializable {
	/**
	 * lang_id and objectives have setters, while info and targetInfo have getters only.
	 */
	private int lang_id;
	private Info info;
	private Info targetInfo;
	private ArrayList<Info> objectives;

	public int getLang_id() {
		return lang_id;
	}

	public void setLang_id(int lang_id) {
		this.lang_id = lang_id;
	}

	public Info getInfo() {
		return info;
	}

	public Info getTargetInfo() {
		return targetInfo;
	}

	public ArrayList<Info> getObjectives() {
		return objectives;
	}

	/**
	 * Stores the given list reference itself, not a copy.
	 */
	public void setObjectives(ArrayList<Info> objectives) {
		this.objectives = objectives;
	}
}
