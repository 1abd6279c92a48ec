/*
 * Second step of setting a new password. The previous screen passes the email, a verification code
 * and a change flag in the Intent. onClick validates the two password fields with cheack and posts
 * the MD5 hash together with that email and code. On errorCode 0, onResponse stores the returned
 * token and uid. In reset mode it also saves the token, opens MainActivity and finishes; in change
 * mode it only shows a success toast and finishes, in both cases with result 100.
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

public class ResetPasswordActivity extends BaseActivity implements
		OnClickListener, Listener<String>, ErrorListener {

	private TextView title;
	private Context context;
	private EditText editText_password;
	private EditText editText_repleat;
	private Button setting_button;
	private String mEmail;
	private String mPassword;
	/**
	 * Verification code from the first step, sent unchanged with the new password.
	 */
	private String mCode;
	/**
	 * When true, this selects the change-password title and the success path that skips saving the
	 * token and opening MainActivity.
	 */
	private boolean change;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reset_password);
		context = this;
		initView();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		editText_password = (EditText) findViewById(R.id.editText_password);
		editText_repleat = (EditText) findViewById(R.id.editText_repleat);
		setting_button = (Button) findViewById(R.id.register_button);
		setting_button.setOnClickListener(this);
		// "(2/2)" marks this as the second of two steps; the title is replaced just below when
		// change is set.
		title.setText(getString(R.string.retrieve_password) + "(2/2)");
		Intent intent = getIntent();
		if (intent != null) {
			mEmail = intent.getStringExtra("email");
			mCode = intent.getStringExtra("code");
		}
		change = intent.getBooleanExtra("change", false);
		if (change) {
			title.setText(getString(R.string.setting_password) + "(2/2)");
		}
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ResetPasswordActivity.this.finish();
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
		String temp_password = editText_password.getText().toString().trim();
		String temp_repleat = editText_repleat.getText().toString().trim();
		// The hash is taken from the trimmed text, so leading or trailing spaces are not part of
		// the stored password.
		final String password = MD5Util.MD5(temp_password);

		boolean cheack = cheack(temp_password, temp_repleat);
		if (cheack) {

			RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
			StringRequest stringRequest = new StringRequest(Method.POST,
					"https://api.app.example/user/changepassword", this, this) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					mPassword = password;
					map.put("pwd", password);
					map.put("email", mEmail);
					map.put("code", mCode);
					Util.putMap(map);
					return map;
				}

			};
			mQueue.add(stringRequest);

		}

	}

	// 1.非空验证，2.必须大于等于六位，3.两次密码一致
	private boolean cheack(String temp_password, String temp_repleat) {
		// Stops at the first failed check and shows only that toast. "abc12" typed twice fails on
		// length, so the match check never runs.
		boolean success = false;
		if (TextUtils.isEmpty(temp_password)) {
			String password_null_hint = getString(R.string.password_null_hint);
			Util.showToast(context, password_null_hint);
		} else if (TextUtils.isEmpty(temp_repleat)) {
			String password_null_hint = getString(R.string.password_null_hint);
			Util.showToast(context, password_null_hint);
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
		// Transport failures only show a toast. The fields keep their text so the user can send
		// again.
		Util.showToast(context, getString(R.string.loading_fail));
	}

	@Override
	public void onResponse(String response) {
		Gson gson = new Gson();
		LoginResponse loginResponse = gson.fromJson(response,
				LoginResponse.class);
		// A non-zero code is reported as a wrong verification code, whatever the server's reason.
		int errorCode = loginResponse.getErrorCode();
		if (errorCode == 0) {
			WaiGuoApplication.token = loginResponse.getResult().getToken();
			WaiGuoApplication.uid = loginResponse.getResult().getUserid();
			// The uid is saved in both modes, while the token is saved only on the reset path
			// below.
			Util.saveUid(getApplicationContext(), WaiGuoApplication.uid);
			if (!change) {
				Util.saveToken(getApplicationContext(),
						WaiGuoApplication.token, mEmail);
				Intent intent = new Intent(this, MainActivity.class);
				this.startActivity(intent);
				// Result 100 reports success to the screen that started this one.
				this.setResult(100);
				finish();
			} else {
				String change_succeed = getString(R.string.change_succeed);
				Util.showToast(context, change_succeed);
				this.setResult(100);
				finish();
			}

		} else {
			Util.showToast(context, getString(R.string.code_erro));
		}
	}
}
