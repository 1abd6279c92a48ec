/*
 * Holds a name and an int icon_id, both settable, and no other state.
 */
package com.app.waiguo.data;

public class MyCenterEntity {
	private String name;
	private int icon_id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIcon_id() {
		return icon_id;
	}

	public void setIcon_id(int icon_id) {
		this.icon_id = icon_id;
	}
}
