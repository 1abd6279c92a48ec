/*
 * Holds one message record: the user ids uid and to_uid, an int type, a userName, Userinfo for
 * both userInfo and friendInfo, and text fields for title, icon, time, kind, latest text, content
 * and key. Only type, userName, count and latestMsg have setters, so only these can be changed on
 * an entry already held.
 */
package com.app.waiguo.data;

public class MessageEntity {
	private int uid;
	private int to_uid;
	private int type;
	private String userName;
	private Userinfo userInfo;
	private Userinfo friendInfo;
	private String title;
	private String icon;
	/**
	 * An int that stays 0 until it is set.
	 */
	private int count;
	/**
	 * The time is kept as text, not as a date.
	 */
	private String sendtime;
	private String msgType;
	private String latestMsg;
	private String content;
	private String key;

	public int getUid() {
		return uid;
	}

	public int getTo_uid() {
		return to_uid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Userinfo getUserInfo() {
		return userInfo;
	}

	public Userinfo getFriendInfo() {
		return friendInfo;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getSendtime() {
		return sendtime;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getLatestMsg() {
		return latestMsg;
	}

	public void setLatestMsg(String latestMsg) {
		this.latestMsg = latestMsg;
	}

	public String getContent() {
		return content;
	}

	public String getKey() {
		return key;
	}
}
