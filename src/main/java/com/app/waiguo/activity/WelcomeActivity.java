/*
 * Shows a splash screen and, after a one-second delay, opens the screen the app should start with.
 * With a saved token, it stores the token and uid in WaiGuoApplication and asks the step endpoint
 * which setup steps remain. Without a token, it chooses between language selection and the login
 * hint based on the saved language preference. Each path sets the intent field and posts a delayed
 * message whose handler starts that intent and finishes this activity.
 */
package com.app.waiguo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.StepEntity;
import com.app.waiguo.data.StepResponse;
import com.app.waiguo.util.PreferenceUtil;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends BaseActivity implements Listener<String>, ErrorListener {
	/**
	 * Delay in milliseconds before every route, whether it is decided locally or after the step
	 * reply.
	 */
	private int delayMillis = 1000;
	private Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WaiGuoApplication.getInstance().addActivity(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, not only on creation, so the check and the request repeat if the
		// activity comes back to the foreground before it finishes.
		initData();
	}

	private void initData() {
		final String token = Util.getToken(getApplicationContext());
		final int uid = Util.getUid(getApplicationContext());
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();

		if (!TextUtils.isEmpty(token)) {
			// Stored globally before the request, so requests built after this point can read the
			// token and uid from WaiGuoApplication.
			WaiGuoApplication.token = token;
			WaiGuoApplication.uid = uid;
			StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.app.example/step", this, this) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					map.put("token", token);
					Util.putMap(map);
					return map;
				}
			};
			mQueue.add(stringRequest);
		} else {
			// Without a token, a missing language choice sends the user to pick one first;
			// otherwise the user goes to the login hint.
			String language = PreferenceUtil.getString("language", null);
			if (TextUtils.isEmpty(language)) {
				intent = new Intent(this, SystemLanguageActivity.class);
				handler.sendEmptyMessageDelayed(0, delayMillis);
			} else {
				intent = new Intent(this, LoginHintActivity.class);
				handler.sendEmptyMessageDelayed(0, delayMillis);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Bound to the main thread's looper, because the activity is created there; the null check
	 * skips navigation if no route has been set.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (intent != null) {

				startActivity(intent);
				finish();
			}
		}
	};

	@Override
	public void onErrorResponse(VolleyError error) {
		// As a non-zero errorCode does: the login hint.
		intent = new Intent(this, LoginHintActivity.class);
		handler.sendEmptyMessageDelayed(0, delayMillis);
	}

	@Override
	public void onResponse(String response) {
		Gson gson = new Gson();
		StepResponse result = gson.fromJson(response, StepResponse.class);
		int errorCode = result.getErrorCode();
		// The steps are checked in order, and the first one equal to 0 decides the screen.
		// Example: goodat 1, learning 0 and userinfo 0 opens LearnLanguageActivity with
		// isInvisible true; if all three are non-zero, MainActivity opens.
		if (errorCode == 0) {
			StepEntity step = result.getResult();
			int goodat = step.getGoodat();
			int learning = step.getLearning();
			int userinfo = step.getUserinfo();
			if (goodat == 0) {
				intent = new Intent(this, GoodLanguageActivity.class);
			} else if (learning == 0) {
				intent = new Intent(this, LearnLanguageActivity.class);
				intent.putExtra("isInvisible", true);
			} else if (userinfo == 0) {
				intent = new Intent(this, SettingsUserInfoActivity.class);
			} else {
				intent = new Intent(this, MainActivity.class);
			}
			handler.sendEmptyMessageDelayed(0, delayMillis);
		} else {
			intent = new Intent(this, LoginHintActivity.class);
			handler.sendEmptyMessageDelayed(0, delayMillis);
		}
	}
}
