/*
 * A city known only by its name, which is set through a setter.
 */
package com.app.waiguo.data;

public class City {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
