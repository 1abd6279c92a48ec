/*
 * Holds a read-only id and name, plus a select flag, which is the only field that can change after
 * creation; Serializable.
 */
package com.app.waiguo.data;

import java.io.Serializable;

public class LearnTargetEntity implements Serializable {
	private int id;
	private String name;
	private boolean select;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
