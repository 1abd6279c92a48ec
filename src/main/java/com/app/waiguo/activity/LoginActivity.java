/*
 * Signs a user in with email and password and sends them on to the first setup screen they have
 * not finished. A tap on the login button checks both fields, hashes the password with MD5Util and
 * posts it. On errorCode 0 onResponse stores the token and user id in WaiGuoApplication's static
 * fields and through Util, then picks the next screen from the step flags. The forgot-password
 * link opens ForgetPasswordActivity for a result, and this screen closes too if that one returns
 * RESULT_CANCELED.
 */
package com.app.waiguo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.LoginEntity;
import com.app.waiguo.data.LoginResponse;
import com.app.waiguo.data.StepEntity;
import com.app.waiguo.util.MD5Util;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener, Response.Listener<String>,
		Response.ErrorListener {
	private TextView forget_password;
	private EditText editText_email;
	private EditText editText_password;
	private Context context;
	private Button login_button;
	/**
	 * Email typed at the time of the request, kept so onResponse can save it next to the token.
	 */
	private String mEmail;
	private String mPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		context = this;
		initView();
	}

	private void initView() {
		// The saved user name, if any, prefills the email box.
		String userName = Util.getUserName(getApplicationContext());
		editText_email = (EditText) findViewById(R.id.editText_email);
		editText_password = (EditText) findViewById(R.id.editText_password);
		forget_password = (TextView) findViewById(R.id.forget_password);
		login_button = (Button) findViewById(R.id.login_button);
		editText_email.requestFocus();
		login_button.setOnClickListener(this);
		forget_password.setOnClickListener(this);
		if (!TextUtils.isEmpty(userName)) {
			editText_email.setText(userName);
		}
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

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
		switch (v.getId()) {
		case R.id.forget_password:
			Intent intent = new Intent(this, ForgetPasswordActivity.class);
			// The reset screen's title carries the step counter "(1/2)".
			intent.putExtra("title", getString(R.string.retrieve_password) + "(1/2)");
			startActivityForResult(intent, 0);
			break;
		case R.id.login_button:
			// Both fields are trimmed; the emptiness check looks at the trimmed text, not at the
			// hash.
			final String email = editText_email.getText().toString().trim();
			final String temp_password = editText_password.getText().toString().trim();
			final String password = MD5Util.MD5(temp_password);
			if (TextUtils.isEmpty(email)) {
				Toast.makeText(getApplicationContext(), getString(R.string.email_null_hint), Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(temp_password)) {
				Toast.makeText(getApplicationContext(), getString(R.string.password_null_hint), Toast.LENGTH_SHORT).show();
				return;
			}
			mEmail = email;
			mPassword = password;
			RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
			// Only the email and the hashed password are posted; no token is sent.
			StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.langapp.example/user/login", this, this) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					map.put("email", email);
					map.put("pwd", password);
					return map;
				}
			};
			mQueue.add(stringRequest);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled password reset closes the login screen as well; other results leave it open.
		if (resultCode == RESULT_CANCELED) {
			finish();
		}
	}

	@Override
	public void onResponse(String response) {
		try {
			Gson gson = new Gson();
			LoginResponse loginResponse = gson.fromJson(response, LoginResponse.class);
			int errorCode = loginResponse.getErrorCode();
			if (errorCode == 0) {
				 // The token and uid go into static fields for later requests and are also
				 // persisted, with the email, through Util.
				 WaiGuoApplication.token = loginResponse.getResult().getToken();
				 WaiGuoApplication.uid=loginResponse.getResult().getUserid();
				 Util.saveToken(context, WaiGuoApplication.token, mEmail);
				 Util.saveUid(context, WaiGuoApplication.uid);
				 LoginEntity result = loginResponse.getResult();
				 StepEntity step = result.getStep();
				int goodat = step.getGoodat();
				int learning = step.getLearning();
				int userinfo = step.getUserinfo();
				Intent intent;
				// Step flags are checked in order and the first still 0 decides: goodat 1 with
				// learning 0 opens LearnLanguageActivity with isInvisible set, whatever userinfo
				// is; only when all three are nonzero does MainActivity open.
				if (goodat == 0) {
					// 判断用户是否选择擅长语言
					intent = new Intent(this, GoodLanguageActivity.class);
				} else if (learning == 0) {
					// 判断用户是否选择要学的语言
					intent = new Intent(this, LearnLanguageActivity.class);
					intent.putExtra("isInvisible", true);
				} else if (userinfo == 0) {
					// 完善用户信息
					intent = new Intent(this, SettingsUserInfoActivity.class);
				} else {
					// 主界面
					intent = new Intent(this, MainActivity.class);
				}
				startActivity(intent);
				// Result code 100 goes back to whichever activity started this one before it
				// finishes.
				setResult(100);
				finish();
			} else {
				// -2 and -3 show the password and account hints; any other nonzero code shows
				// nothing.
				switch (errorCode) {
				case -2:
					Util.showToast(context, getString(R.string.login_password_hint));
					break;
				case -3:
					Util.showToast(context, getString(R.string.login_name_hint));
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}

}
