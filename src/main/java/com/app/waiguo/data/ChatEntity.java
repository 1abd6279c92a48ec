/*
 * Mutable holder for one chat message. It carries server fields (sender id and profile, text,
 * kind, time, voice length, read flag) and client-side state (sending, failure, a picture path and
 * a translation).
 */
package com.app.waiguo.data;

/**
 * One chat message. msgType, loading, succeed, failureState, imagePath and translate are kept on
 * the phone only.
 */
public class ChatEntity {
	private int id;
	private int uid;
	private Userinfo userInfo;
	private String msg;
	private int type;
	/**
	 * Kept in the server's text form; nothing here parses it.
	 */
	private String updated_at;
	/**
	 * Kept as a String, so any arithmetic on the duration must parse it first.
	 */
	private String voice_time;
	private int read_status;
	private int msgType;
	private boolean loading;
	/**
	 * Starts true, so a message counts as sent unless it is marked otherwise. loading starts
	 * false.
	 */
	private boolean succeed = true;
	/**
	 * An int code. A new message carries the default, 0.
	 */
	private int failureState;
	private String imagePath;
	private String translate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public Userinfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(Userinfo userInfo) {
		this.userInfo = userInfo;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public String getVoice_time() {
		return voice_time;
	}

	public void setVoice_time(String voice_time) {
		this.voice_time = voice_time;
	}

	public int getRead_status() {
		return read_status;
	}

	public void setRead_status(int read_status) {
		this.read_status = read_status;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isSucceed() {
		return succeed;
	}

	public void setSucceed(boolean succeed) {
		this.succeed = succeed;
	}

	public int getFailureState() {
		return failureState;
	}

	public void setFailureState(int failureState) {
		this.failureState = failureState;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getTranslate() {
		return translate;
	}

	public void setTranslate(String translate) {
		this.translate = translate;
	}
}
