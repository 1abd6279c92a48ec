/*
 * Registers a new account by email and password. onClick trims the three fields, validates them
 * with cheack, and posts the email and the MD5 hash of the password. isPosting blocks a second
 * post while one is pending. On errorCode 0, onResponse stores the returned token and uid in
 * WaiGuoApplication and in saved settings, opens GoodLanguageActivity and finishes with result
 * 100. Any other code is reported as an already registered email.
 */
package com.app.waiguo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.LoginResponse;
import com.app.waiguo.util.MD5Util;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity implements OnClickListener,
		Listener<String>, ErrorListener {

	private TextView title;
	private Context context;
	private EditText editText_email;
	private EditText editText_password;
	private EditText editText_repleat;
	private Button register_button;
	/**
	 * Filled inside getParams when the request body is built, so onResponse can save the token
	 * under the same email.
	 */
	private String mEmail;
	private String mPassword;
	/**
	 * True from sending until an error or a rejected reply. After success it stays set because the
	 * screen finishes.
	 */
	private boolean isPosting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		context = this;
		initView();
	}

	private void initView() {
		// Pre-fills the email field with the saved user name, if any, so a returning user need not
		// retype it.
		String userName = Util.getUserName(this.getApplicationContext());
		title = (TextView) findViewById(R.id.title);
		editText_email = (EditText) findViewById(R.id.editText_email);
		editText_password = (EditText) findViewById(R.id.editText_password);
		editText_repleat = (EditText) findViewById(R.id.editText_repleat);
		register_button = (Button) findViewById(R.id.register_button);
		editText_email.requestFocus();
		register_button.setOnClickListener(this);
		title.setText(R.string.register_title);
		if (!TextUtils.isEmpty(userName)) {
			editText_email.setText(userName);
		}
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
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

	@Override
	public void onClick(View v) {
		final String email = editText_email.getText().toString().trim();
		String temp_password = editText_password.getText().toString().trim();
		String temp_repleat = editText_repleat.getText().toString().trim();
		// The hash is computed before validation, even for text that cheack will reject; only the
		// hash is sent, never the typed text.
		final String password = MD5Util.MD5(temp_password);

		boolean cheack = cheack(email, temp_password, temp_repleat);
		if (cheack) {
			// A click while a request is pending is ignored without any feedback.
			if (isPosting) {
			} else {
				isPosting = true;
				RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
				StringRequest stringRequest = new StringRequest(Method.POST,
						"https://api.app.example/user/create", this, this) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> map = new HashMap<String, String>();
						mEmail = email;
						mPassword = password;
						map.put("email", email);
						// pwd and confirmPwe carry the same hash, since cheack has already
						// required the two typed passwords to match.
						map.put("pwd", password);
						map.put("confirmPwe", password);
						return map;
					}

				};
				mQueue.add(stringRequest);
			}
		}

	}

	// 1.非空验证，2.邮箱格式，3.两次密码一致，4.必须大于等于六位，
	private boolean cheack(String email, String temp_password,
			String temp_repleat) {
		// Stops at the first failed check and shows only that toast. Lengths are measured after
		// trimming, so " abc12 " is five characters and fails the six-character rule.
		boolean success = false;
		if (TextUtils.isEmpty(email)) {
			String email_null_hint = getString(R.string.email_null_hint);
			Util.showToast(context, email_null_hint);
		} else if (TextUtils.isEmpty(temp_password)) {
			String password_null_hint = getString(R.string.password_null_hint);
			Util.showToast(context, password_null_hint);
		} else if (TextUtils.isEmpty(temp_repleat)) {
			String password_null_hint = getString(R.string.password_null_hint);
			Util.showToast(context, password_null_hint);
		} else if (!Util.isEmail(email)) {
			Util.showToast(context, getString(R.string.register_name_hint));
		} else if (temp_password.length() < 6) {
			Util.showToast(context, getString(R.string.register_password_hint));
		} else if (!TextUtils.equals(temp_password, temp_repleat)) {
			Util.showToast(context, getString(R.string.register_password_hint2));
		} else {
			success = true;
		}
		return success;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Clearing the flag lets the user try again after a network failure; no message is shown.
		isPosting = false;
	}

	@Override
	public void onResponse(String response) {
		Gson gson = new Gson();
		LoginResponse loginResponse = gson.fromJson(response,
				LoginResponse.class);
		// Any non-zero code is treated as the email already being registered.
		int result = loginResponse.getErrorCode();
		if (result == 0) {
			WaiGuoApplication.token = loginResponse.getResult().getToken();
			WaiGuoApplication.uid = loginResponse.getResult().getUserid();
			Util.saveToken(context, WaiGuoApplication.token, mEmail);
			Util.saveUid(context, WaiGuoApplication.uid);
			Intent intent = new Intent(this, GoodLanguageActivity.class);
			this.startActivity(intent);
			// Result 100 tells the calling screen that registration succeeded and a session now
			// exists.
			this.setResult(100);
			finish();

		} else {
			isPosting = false;
			String email_registered = getString(R.string.email_registered);
			Toast.makeText(getApplicationContext(), email_registered,
					Toast.LENGTH_SHORT).show();
		}
	}
}
