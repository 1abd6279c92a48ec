/*
 * Holds a user's profile: name, saying, sex as an int, birthday, country, city, career,
 * professional and education text, avatar, email and mobile, and a login type with QQ and WeChat
 * names and tokens. Only name, saying, professional and edu can be changed through setters; all
 * the other fields are read-only.
 */
package com.app.waiguo.data;

public class UserInfoEntity {
	private String name;
	private String saying;
	private int sex;
	/**
	 * The birthday is kept as text, not as a parsed date.
	 */
	private String birthday;
	private String country;
	private String city;
	private String carrer;
	private String professional;
	private String edu;
	private String avatar;
	private String email;
	private String mobile;
	/**
	 * login_type is a string, unlike sex, which is an int.
	 */
	private String login_type;
	private String qq_name;
	private String qq_token;
	private String wechat_name;
	private String wechat_token;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSaying() {
		return saying;
	}

	public void setSaying(String saying) {
		this.saying = saying;
	}

	public int getSex() {
		return sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getCountry() {
		return country;
	}

	public String getCity() {
		return city;
	}

	public String getCarrer() {
		return carrer;
	}

	public void setProfessional(String professional) {
		this.professional = professional;
	}

	public String getEdu() {
		return edu;
	}

	public void setEdu(String edu) {
		this.edu = edu;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getEmail() {
		return email;
	}

	public String getMobile() {
		return mobile;
	}

	public String getLogin_type() {
		return login_type;
	}

	public String getQq_name() {
		return qq_name;
	}

	public String getQq_token() {
		return qq_token;
	}

	public String getWechat_name() {
		return wechat_name;
	}

	public String getWechat_token() {
		return wechat_token;
	}
}
