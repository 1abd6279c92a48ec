/*
 * Read-only data for a user's home page: profile fields, sex and voice, the languages learned and
 * spoken well, and the lists of visits and friends. Unlike FriendEntity, it uses the Learning type
 * for learned languages and is not Serializable.
 */
package com.app.waiguo.data;

import java.util.ArrayList;

public class HomePageEntity {
	private int id;
	private String name;
	private String avatar;
	private String saying;
	private String carrer;
	private String edu;
	private String country;
	private String city;
	/**
	 * An int code whose meaning is not defined here.
	 */
	private int sex;
	private String voice;
	private ArrayList<Learning> learningLang;
	private ArrayList<GoodLanguage> goodAt;
	private ArrayList<VisitsEntity> visits;
	private ArrayList<HomeFriendsEntity> friends;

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

	public String getCarrer() {
		return carrer;
	}

	public String getEdu() {
		return edu;
	}

	public String getCountry() {
		return country;
	}

	public String getCity() {
		return city;
	}

	public int getSex() {
		return sex;
	}

	public String getVoice() {
		return voice;
	}

	public ArrayList<Learning> getLearningLang() {
		return learningLang;
	}

	public ArrayList<GoodLanguage> getGoodAt() {
		return goodAt;
	}

	public ArrayList<VisitsEntity> getVisits() {
		return visits;
	}

	public ArrayList<HomeFriendsEntity> getFriends() {
		return friends;
	}
}
