/*
 * Holds a uid, a username, a request message, an icon, a country as both name and id, and an int
 * status.
 */
package com.app.waiguo.data;

public class NewFriendEntity {
	private int uid;
	private String username;
	private String request_msg;
	private String icon;
	private String country;
	private int country_id;
	private int status;

	public int getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public String getRequest_msg() {
		return request_msg;
	}

	public String getIcon() {
		return icon;
	}

	public String getCountry() {
		return country;
	}

	public int getCountry_id() {
		return country_id;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * status is the only field with a setter, so it alone can be updated on an entry already held.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
}
