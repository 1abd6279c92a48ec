/*
 * Holds a user's read-only id, name, avatar and country name.
 */
package com.app.waiguo.data;

public class Userinfo {
	private int id;
	private String name;
	private String avatar;
	private String country;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getCountry() {
		return country;
	}
}
