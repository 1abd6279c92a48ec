/*
 * Read-only profile of another user as the server sends it. It covers id, name, avatar, saying,
 * country and its id, city, edu, carrer, last update time, and the languages spoken well and being
 * learned. Being Serializable lets it be put into an intent extra.
 */
package com.app.waiguo.data;

import java.io.Serializable;
import java.util.ArrayList;

public class FriendEntity implements Serializable {
	private int id;
	private String name;
	private String avatar;
	private String saying;
	private String country;
	private int country_id;
	private String city;
	private String edu;
	private String carrer;
	private String updated_at;
	private ArrayList<GoodLanguage> goodAt;
	private ArrayList<LearningLang> learningLang;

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

	public String getCountry() {
		return country;
	}

	public int getCountry_id() {
		return country_id;
	}

	public String getCity() {
		return city;
	}

	public String getEdu() {
		return edu;
	}

	public String getCarrer() {
		return carrer;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public ArrayList<GoodLanguage> getGoodAt() {
		return goodAt;
	}

	public ArrayList<LearningLang> getLearningLang() {
		return learningLang;
	}
}
