/*
 * Builds a friend in one of two ways: by copying six keys from a JSONObject, or from an id and a
 * count alone. open is a flag that changes only through setOpen.
 */
package com.app.waiguo.data;

import org.json.JSONObject;

/**
 * A friend read from one entry of friend/get, or a language group (id, count) of the friend list.
 */
public class MyFriendEntity {
	private int id;
	private String name;
	private String avatar;
	private String saying;
	private String city;
	private int country_id;
	private int count;
	private boolean open;

	/**
	 * optInt gives 0 and optString gives an empty string when a key is missing, so a partial
	 * object does not throw; count and open stay 0 and false.
	 */
	public MyFriendEntity(JSONObject object) {
		id = object.optInt("id");
		name = object.optString("name");
		avatar = object.optString("avatar");
		saying = object.optString("saying");
		city = object.optString("city");
		country_id = object.optInt("country_id");
	}

	/**
	 * Only id and count are set; name, avatar, saying and city stay null and country_id stays 0.
	 */
	public MyFriendEntity(int id, int count) {
		this.id = id;
		this.count = count;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getSaying() {
		return saying;
	}

	public String getCity() {
		return city;
	}

	public int getCountry_id() {
		return country_id;
	}

	public int getCount() {
		return count;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}
}
