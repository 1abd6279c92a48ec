/*
 * Process-wide state shared by the screens: a static handle to the application, a request queue
 * built on first use, the session token and user id, and two sign-in flags. The activities
 * register themselves through addActivity in their onCreate.
 */
package com.app.waiguo.application;

import android.app.Activity;
import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds the logged-in session (token, uid) and the WeChat flags, and keeps every opened activity.
 */
public class WaiGuoApplication extends Application {
	private static WaiGuoApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();
	private RequestQueue requestQueue;

	/**
	 * Null after log-out, since MoreActivity resets it there.
	 */
	public static String token;
	public static int uid;
	/** True while WeChat sign-in was started to bind an account rather than to log in. */
	public static boolean isWXBind;
	/** True once WeChat sign-in has logged the user in; LoginHintActivity then closes itself. */
	public static boolean isWXLogin;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any activity is created, so getInstance is non-null when activities call it.
		instance = this;
	}

	public static WaiGuoApplication getInstance() {
		return instance;
	}

	/** The app's one request queue, so that its dispatcher threads are started once and not per request. */
	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		return requestQueue;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}
}
