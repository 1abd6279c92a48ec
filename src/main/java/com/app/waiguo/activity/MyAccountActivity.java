/*
 * Account settings screen that shows the user's email, mobile number and QQ/WeChat binding state.
 * From here the user can bind or unbind QQ and WeChat, edit the mobile number or email, and start
 * a password change. Every server call is a Volley POST on the shared queue, and `requestType`
 * tells onResponse which call a reply answers. Each request's own listener sets requestType again
 * just before dispatch, so a reply is parsed correctly even when a later request has changed the
 * field. getUserInfo loads the profile and refreshView redraws it; successful binds and unbinds
 * reload it.
 */
package com.app.waiguo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.BaseResponse;
import com.app.waiguo.data.QQLoninEntity;
import com.app.waiguo.data.QQUserInfo;
import com.app.waiguo.data.UserInfoEntity;
import com.app.waiguo.data.UserinfoResponse;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MyAccountActivity extends BaseActivity implements View.OnClickListener,
		Response.Listener<String>, Response.ErrorListener {

	private ImageView back;
	private TextView titleTextView;

	private Intent intent;
	private Context context;

	/**
	 * Kind of pending server call: 1 fetch profile, 2 QQ bind, 3 unbind, 4 single-field update.
	 */
	private int requestType;

	/**
	 * Assigned only in getUserInfo, which onCreate calls. bind, unBind and update rely on that
	 * call having run first.
	 */
	private RequestQueue mQueue;

	private String nickname;
	private TextView weixin_account;
	private TextView qq_bind;
	private TextView weixin_bind;
	private IWXAPI iwxapi;
	private RelativeLayout phone_number_layout;
	private RelativeLayout email_layout;
	private RelativeLayout password_layout;
	private TextView pp_account;
	private TextView phone_number;
	private TextView email;
	private Tencent mTencent;
	/**
	 * QQ listener step: 1 expects the login result, 2 the profile.
	 */
	private int type;
	private String wechat_name;
	private String qq_name;
	/**
	 * Bound-state tokens from the profile: "0" or empty means not bound, anything else means
	 * bound.
	 */
	private String qq_token;
	private String wechat_token;
	private UserInfoEntity userInfoEntity;
	/**
	 * Set when a WeChat auth request is sent. onRestart simulates back and onResume reloads the
	 * profile, then clears it.
	 */
	private boolean isWeiXinBind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_account);
		iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		iwxapi.registerApp("YOUR_WX_APP_ID");
		initView();
		getUserInfo();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (isWeiXinBind) {
			onBack();
		}
	}

	private void initView() {
		context = this;
		titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(R.string.account_setting);
		weixin_bind = (TextView) findViewById(R.id.weixin_bind);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		qq_bind = (TextView) findViewById(R.id.qq_bind);
		pp_account = (TextView) findViewById(R.id.pp_account);
		weixin_account = (TextView) findViewById(R.id.weixin_account);
		phone_number = (TextView) findViewById(R.id.phone_number);
		email = (TextView) findViewById(R.id.email);
		phone_number_layout = (RelativeLayout) findViewById(R.id.phone_number_layout);
		phone_number_layout.setOnClickListener(this);
		email_layout = (RelativeLayout) findViewById(R.id.email_layout);
		email_layout.setOnClickListener(this);
		password_layout = (RelativeLayout) findViewById(R.id.password_layout);
		password_layout.setOnClickListener(this);
		qq_bind.setOnClickListener(this);
		weixin_bind.setOnClickListener(this);
	}

	/**
	 * Posts the QQ openid as qqToken together with the QQ nickname. Its listener restores
	 * requestType 2 so onResponse shows a bind result.
	 */
	private void bind(final String token, final String qq_name) {
		requestType = 2;
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.sample-app.example/user/updateUserinfo",
				response -> { requestType = 2; onResponse(response); }, this) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", WaiGuoApplication.token);
				map.put("qqToken", token);
				map.put("qq_name", qq_name);
				Util.putMap(map);
				return map;
			}

		};
		mQueue.add(stringRequest);
	}

	/**
	 * Clears one binding by posting the token key as "0", the name key blank, and unbind=1. For
	 * example, unBind("qqToken","qq_name") sends qqToken=0, qq_name blank and unbind=1.
	 */
	private void unBind(final String tokenName, final String name) {
		requestType = 3;
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.sample-app.example/user/updateUserinfo",
				response -> { requestType = 3; onResponse(response); }, this) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", WaiGuoApplication.token);
				map.put(tokenName, "0");
				map.put(name, "");
				map.put("unbind", "1");
				Util.putMap(map);
				return map;
			}

		};
		mQueue.add(stringRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// After a WeChat bind attempt, reloads the profile so the new binding shows.
		if (isWeiXinBind) {
			getUserInfo();
			isWeiXinBind = false;
		}
	}

	private void getUserInfo() {
		requestType = 1;
		mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.sample-app.example/user/getUserinfo",
				response -> { requestType = 1; onResponse(response); }, this) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", WaiGuoApplication.token);
				Util.putMap(map);
				return map;
			}

		};
		mQueue.add(stringRequest);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.qq_bind:
			// Tapping QQ binds when there is no token and unbinds otherwise. refreshView makes it
			// unclickable when QQ is the login method.
			if (TextUtils.equals(qq_token, "0") || TextUtils.isEmpty(qq_token)) {
				login();
			}else {
				unBind("qqToken","qq_name");
			}
			break;
		case R.id.weixin_bind:
			if (!iwxapi.isWXAppInstalled()) {
				Util.showToast(getApplicationContext(),
						getString(R.string.weixin_login_failure));
			} else {
				if (TextUtils.equals(wechat_token, "0")
						|| TextUtils.isEmpty(wechat_token)) {
					// send oauth request
					final SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					iwxapi.sendReq(req);
					// isWXBind true marks the WeChat request as a bind rather than a login.
					WaiGuoApplication.isWXBind = true;
					isWeiXinBind = true;
				}else {
					unBind("wechatToken","wechat_name");
				}
			}
			break;
		case R.id.phone_number_layout:
			String title = getString(R.string.phone_number_setting);
			String text = phone_number.getText().toString();
			// The row's view id doubles as the request code, so onActivityResult can tell this
			// result apart.
			gotoSetting(title, text, R.id.phone_number_layout, false);
			break;
		case R.id.email_layout:
			intent = new Intent(context, ForgetPasswordActivity.class);
			intent.putExtra("title", getString(R.string.setting_mail));
			intent.putExtra("button_text",getString(R.string.select_language_save));
			// The edited email comes back with result code 100, which onActivityResult handles
			// apart from the request code.
			startActivityForResult(intent, R.id.email_layout);
			break;
		case R.id.password_layout:
			intent = new Intent(context, ForgetPasswordActivity.class);
			intent.putExtra("change", true);
			String emailNumber = email.getText().toString();
			intent.putExtra("email", emailNumber);
			String header = getString(R.string.setting_password);
			// The screen title gets the step marker "(2/1)" appended.
			intent.putExtra("title", (header+"(2/1)"));
			 startActivityForResult(intent, R.id.password_layout);
			break;
		default:
			break;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {

	}

	/**
	 * Replies are parsed by requestType. Profile errors are ignored. A failed bind toasts only for
	 * -10, and an update toasts the bind-failure text for -10 and -11. Other codes, and network
	 * errors, give no feedback.
	 */
	@Override
	public void onResponse(String json) {
		Gson gson = new Gson();

		switch (requestType) {
		case 1:
			UserinfoResponse response = gson.fromJson(json,
					UserinfoResponse.class);
			int errorCode = response.getErrorCode();
			if (errorCode == 0) {
				refreshView(response);
			}
			break;
		case 2:
			UserinfoResponse userinfoResponse = gson.fromJson(json,
					UserinfoResponse.class);
			int code = userinfoResponse.getErrorCode();
			if (code == 0) {
				Util.showToast(getApplicationContext(),
						getString(R.string.bind_succeed));
				getUserInfo();
			} else if (code == -10) {
				Util.showToast(getApplicationContext(),
						getString(R.string.bind_failure));
			}
			break;
		case 3:
			BaseResponse baseResponse = gson.fromJson(json, BaseResponse.class);
			int errorCode2 = baseResponse.getErrorCode();
			if (errorCode2 == 0) {
				Util.showToast(getApplicationContext(),
						getString(R.string.unbind_succeed));
				getUserInfo();
			}
			break;
		case 4:
			BaseResponse response2 = gson.fromJson(json, BaseResponse.class);
			int code2 = response2.getErrorCode();
			switch (code2) {
				case 0:
					Util.showToast(context, getString(R.string.change_succeed));
					break;
				case -10:
				case -11:
					Util.showToast(context, getString(R.string.bind_failure));
					break;
			}
			break;
		}
	}

	/**
	 * Caches the tokens and names that the bind buttons read.
	 */
	private void refreshView(UserinfoResponse response) {
		userInfoEntity = response.getResult();
		String email = userInfoEntity.getEmail();
		String login_type = userInfoEntity.getLogin_type();
		this.email.setText(email);
		qq_name = userInfoEntity.getQq_name();
		wechat_name = userInfoEntity.getWechat_name();
		wechat_token = userInfoEntity.getWechat_token();
		qq_token = userInfoEntity.getQq_token();
		String mobile = userInfoEntity.getMobile();
		this.phone_number.setText(mobile);

		// Only the exact token "0" hides the account name, so a null token still shows the name
		// while onClick treats it as unbound.
		if (!TextUtils.equals(qq_token, "0")) {
			pp_account.setText(qq_name);
		}else {
			pp_account.setText("");
		}
		if (!TextUtils.equals(wechat_token, "0")) {
			weixin_account.setText(wechat_name);
		}else {
			weixin_account.setText("");
		}
		// The method the user logged in with is labelled as the login account and made
		// unclickable, so it cannot be unbound here. Any other method shows bind or unbind, each
		// in its own colour.
		if (TextUtils.equals(login_type, "wechat")) {
			weixin_bind.setText(getString(R.string.login_account));
			weixin_bind.setTextColor(Color.parseColor("#37C09B"));
			weixin_bind.setClickable(false);
		}else {
			if (TextUtils.equals(wechat_token, "0")) {
				weixin_bind.setText(getString(R.string.binding));
				weixin_bind.setTextColor(Color.parseColor("#F36E6F"));
			}else {
				weixin_bind.setText(getString(R.string.unbind));
				weixin_bind.setTextColor(Color.parseColor("#B3B2B2"));
			}
		}
		if (TextUtils.equals(login_type, "qq")) {
			qq_bind.setText(getString(R.string.login_account));
			qq_bind.setTextColor(Color.parseColor("#37C09B"));
			qq_bind.setClickable(false);
		}else {
			if (TextUtils.equals(qq_token, "0")) {
				qq_bind.setText(getString(R.string.binding));
				qq_bind.setTextColor(Color.parseColor("#F36E6F"));
			}else {
				qq_bind.setText(getString(R.string.unbind));
				qq_bind.setTextColor(Color.parseColor("#B3B2B2"));
			}
		}
	}

	/**
	 * Opens EditUserInfoActivity with the current value and the current email. The button's view
	 * id serves as the request code.
	 */
	private void gotoSetting(String title, String text,
			int requestCode, boolean isPassword) {
		intent = new Intent(context, EditUserInfoActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("isPassword", isPassword);
		intent.putExtra("email", email.getText().toString());
		startActivityForResult(intent, requestCode);
	} 

	private void onBack() {
		new Thread() {
			public void run() {
				try {
					Runtime.getRuntime().exec(
							"input keyevent " + KeyEvent.KEYCODE_BACK); 
				} catch (IOException e) {
				}
			};
		}.start();
	}

	/**
	 * A QQ login result goes to the SDK only when the request code matches and a QQ instance
	 * exists. Otherwise RESULT_FIRST_USER simulates back, and result 100 saves the returned text
	 * as the email through update type 4. Separately, any returned data under request code
	 * phone_number_layout (or back) becomes the mobile number. For example, an edit screen
	 * finishing for phone_number_layout with text "123" shows "123" and posts mobile=123.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (mTencent != null && requestCode == Tencent.REQUEST_LOGIN) {
			Tencent.onActivityResultData(requestCode,
					resultCode, data, listener);
		} else {
			if (resultCode == RESULT_FIRST_USER) {
				onBack();
			}
			if (resultCode == 100) {
				String text = data.getStringExtra("text");
				email.setText(text);
				update("email", text, 4);
			}
			if (data!=null) {
				String text = data.getStringExtra("text");
				switch (requestCode) {
				case R.id.phone_number_layout:
				case R.id.back:
					phone_number.setText(text);
					update("mobile", text, 4);
					break;
				}
			}
		}
	}

	/**
	 * Posts a single profile field. For example, key "email" and type 4 sends token plus
	 * email=value, and the reply is read as an update result.
	 */
	private void update(final String key, final String value, int type) {
		requestType = type;
		StringRequest stringRequest = new StringRequest(Method.POST, "https://api.sample-app.example/user/updateUserinfo",
				response -> { requestType = type; onResponse(response); }, MyAccountActivity.this) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", WaiGuoApplication.token);
				map.put(key, value);
				Util.putMap(map);
				return map;
			}

		};
		mQueue.add(stringRequest);
	}

	/**
	 * Two-step QQ bind. Step 1 proceeds only when ret is 0: it stores the token and openid and
	 * asks for the profile with this same listener. Step 2 binds the openid and nickname on the
	 * server.
	 */
	IUiListener listener = new IUiListener() {
		// Carries the openid from step 1 to the bind call in step 2.
		private String qqToken;

		@Override
		public void onComplete(Object obj) {
			Gson gson = new Gson();
			switch (type) {
			case 1:
				QQLoninEntity qqLoninEntity = gson.fromJson(obj.toString(),
						QQLoninEntity.class);
				UserInfo info = new UserInfo(context, mTencent.getQQToken());
				int ret = qqLoninEntity.getRet();
				if (ret == 0) {
					type = 2;
					int expires_in = qqLoninEntity.getExpires_in();
					mTencent.setAccessToken(qqLoninEntity.getAccess_token(),
							String.valueOf(expires_in));
					mTencent.setOpenId(qqLoninEntity.getOpenid());
					info = new UserInfo(context, mTencent.getQQToken());
					info.getUserInfo(this);
					qqToken = qqLoninEntity.getOpenid();
				}
				break;
			case 2:
				QQUserInfo qqUserinfo = gson.fromJson(obj.toString(),
						QQUserInfo.class);
				nickname = qqUserinfo.getNickname();
				bind(qqToken, nickname);
				break;
			}
		}

		@Override
		public void onError(UiError error) {

		}

		@Override
		public void onCancel() {

		}
	};

	/**
	 * Reuses an existing QQ SDK instance and resets `type` to 1, so the next callback is read as
	 * the login result.
	 */
	public void login() {
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		}
		if (mTencent != null) {
			type = 1;
			mTencent.login(this, "all", listener);
		}
	}
}
