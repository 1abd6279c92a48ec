/*
 * Login entry screen that offers QQ and WeChat sign-in plus buttons to the password login and
 * registration screens. QQ sign-in runs through the QQ SDK in two callbacks to one shared
 * listener, told apart by `type`: the first carries the access token, and the second carries the
 * profile that is posted to the third-party login endpoint. That Volley reply reaches onResponse,
 * which stores the session and opens the first unfinished setup screen. WeChat sign-in only sends
 * an auth request; the outcome is read from WaiGuoApplication.isWXLogin when this screen resumes.
 */
package com.app.waiguo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.LoginResponse;
import com.app.waiguo.data.QQLoninEntity;
import com.app.waiguo.data.QQUserInfo;
import com.app.waiguo.data.StepEntity;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LoginHintActivity extends BaseActivity implements View.OnClickListener,Response.Listener<String>,Response.ErrorListener{

	private ImageView qq_button;
	private ImageView weixin_button;

	private com.tencent.tauth.Tencent mTencent;
	/**
	 * Which QQ callback the listener expects next: 1 for the login result, 2 for the profile. It
	 * is set before each SDK call.
	 */
	private int type;
	/**
	 * Holds the QQ openid, not the access token; it is posted to the server under the key
	 * "qqToken".
	 */
	private String qqToken;
	private Button login_button;
	private Button register_button;
	private IWXAPI api;
	/**
	 * True only between sending a WeChat auth request and the next onResume. onRestart runs before
	 * onResume, so the flag is still set when the user comes back from WeChat.
	 */
	private boolean isWeiXinBind;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_hint);
		// The WeChat API must be created and registered here, before onClick calls
		// isWXAppInstalled or sendReq.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		api.registerApp("YOUR_WX_APP_ID");
		initView();
	}
	
	private void initView() {
		qq_button = (ImageView) findViewById(R.id.qq_button);
		weixin_button = (ImageView) findViewById(R.id.weixin_button);
		
		login_button = (Button) findViewById(R.id.login_button);
		register_button = (Button) findViewById(R.id.register_button);
		
		qq_button.setOnClickListener(this);
		weixin_button.setOnClickListener(this);
		
		login_button.setOnClickListener(this);
		register_button.setOnClickListener(this);
		
		// Back opens SystemLanguageActivity for a result instead of finishing this screen.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginHintActivity.this,SystemLanguageActivity.class);
				startActivityForResult(intent, 0);
			}
		});
		
		
	}
	/**
	 * Creates a fresh QQ SDK instance on every tap. `type` is reset to 1 so the first onComplete
	 * is read as the login result.
	 */
	public void login() {
		mTencent = com.tencent.tauth.Tencent.createInstance("YOUR_QQ_APP_ID",
				this);
		if (mTencent != null) {
			type = 1;
			mTencent.login(this, "all", listener);
		}
	}

	/**
	 * One listener serves both QQ steps. Step 1 stores the token and openid and asks for the
	 * profile with this same listener, and step 2 posts the nickname to the server. Errors and
	 * cancellation do nothing.
	 */
	IUiListener listener = new IUiListener() {

		@Override
		public void onComplete(Object obj) {
			Gson gson = new Gson();
			switch (type) {
			case 1:
				QQLoninEntity qqLoninEntity = gson.fromJson(obj.toString(),
						QQLoninEntity.class);
				UserInfo info = new UserInfo(LoginHintActivity.this,mTencent.getQQToken());
				// `type` must switch to 2 before getUserInfo, otherwise the profile callback would
				// be parsed as another login result.
				type = 2;
				int expires_in = qqLoninEntity.getExpires_in();
				// The SDK takes the expiry in seconds as a string; for example, expires_in 7776000
				// is passed as "7776000".
				mTencent.setAccessToken(qqLoninEntity.getAccess_token(),String.valueOf(expires_in));
				mTencent.setOpenId(qqLoninEntity.getOpenid());
				info = new UserInfo(LoginHintActivity.this,mTencent.getQQToken());
				info.getUserInfo(this);
				qqToken = qqLoninEntity.getOpenid();
				break;
			case 2:
				final QQUserInfo qqUserinfo = gson.fromJson(obj.toString(),
						QQUserInfo.class);
				RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
				// The reply goes to this activity's onResponse and onErrorResponse.
				StringRequest stringRequest = new StringRequest(Method.POST,"https://api.sample-app.example/thirdLogin",LoginHintActivity.this,LoginHintActivity.this){

					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> map = new HashMap<String, String>();
						map.put("name", qqUserinfo.getNickname());
						map.put("qqToken", qqToken);
						Util.putMap(map);
						return map;
					}
					
				};
				mQueue.add(stringRequest);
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
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from the WeChat app after an auth request sends a simulated back key.
		if (isWeiXinBind) {
			onBack();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Closes this screen once WeChat login has succeeded elsewhere. The bind flag is then
		// cleared so a later restart does not trigger onBack.
		if (WaiGuoApplication.isWXLogin) {
			finish();
		}
		isWeiXinBind = false;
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
		Intent intent ;
		switch (v.getId()) {
		case R.id.qq_button:
			String QQ = "com.tencent.mobileqq";
			// QQ login starts only when the QQ app package is installed; otherwise a failure toast
			// is shown.
			if(Util.isApkInstalled(getApplicationContext(), QQ)){
				login();
			}else {
				Util.showToast(getApplicationContext(), getString(R.string.qq_login_failure));
			}
			break;
		case R.id.weixin_button:
			if (!api.isWXAppInstalled()) {
				Util.showToast(getApplicationContext(),
						getString(R.string.weixin_login_failure));
			} else {
				// send oauth request
				final SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				api.sendReq(req);
				// isWXBind false marks this WeChat request as a login; MyAccountActivity sets it
				// true for binding.
				WaiGuoApplication.isWXBind = false;
				isWeiXinBind = true;
			}
			break;
		case R.id.login_button:
			intent = new Intent(LoginHintActivity.this, LoginActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.register_button:
			intent = new Intent(LoginHintActivity.this, RegisterActivity.class);
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Result code 100 from a child screen closes this one as well. Any result is also handed to
	 * the QQ SDK once a QQ instance exists, whatever the request code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 100) {
			finish();
		}
		if (mTencent != null) {
			com.tencent.tauth.Tencent.onActivityResultData(requestCode,
					resultCode, data, listener);
		} 
	}
	@Override
	public void onErrorResponse(VolleyError error) {
		
	}

	/**
	 * Only errorCode 0 acts; any other code, and any network error, leaves the screen as it is. On
	 * success the token and uid are kept both in the application and in storage. The first setup
	 * step still at 0 decides the next screen. For example, goodat 1 and learning 0 opens
	 * LearnLanguageActivity with isInvisible true. When every step is non-zero, MainActivity
	 * opens.
	 */
	@Override
	public void onResponse(String json) {
		Gson gson = new Gson();
		LoginResponse response = gson.fromJson(json, LoginResponse.class);
		int errorCode = response.getErrorCode();
		if (errorCode == 0) {
			WaiGuoApplication.token = response.getResult().getToken();
			WaiGuoApplication.uid = response.getResult().getUserid();
			Util.saveToken(getApplicationContext(), WaiGuoApplication.token, "");
			Util.saveUid(getApplicationContext(), WaiGuoApplication.uid);
			StepEntity stepEntity = response.getStep();
			int goodat = stepEntity.getGoodat();
			int learning = stepEntity.getLearning();
			int userinfo = stepEntity.getUserinfo();
			Intent intent;
			if (goodat==0) {
				intent = new Intent(LoginHintActivity.this,GoodLanguageActivity.class);
			}else if (learning==0) {
				intent = new Intent(LoginHintActivity.this,LearnLanguageActivity.class);
				intent.putExtra("isInvisible", true);
			}else if (userinfo==0) {
				intent = new Intent(LoginHintActivity.this,SettingsUserInfoActivity.class);
			}
			else {
				 intent = new Intent(LoginHintActivity.this,MainActivity.class);
			}
			
			startActivity(intent);
			// Result 100 tells the screen that started this one to close too, the same rule
			// onActivityResult follows.
			setResult(100);
			finish();
		}
	}
	/**
	 * Sends a back key press through the shell "input keyevent" command on a background thread; an
	 * IOException is ignored.
	 */
	private void onBack() {
		new Thread() {
			public void run() {
				try {
					Runtime.getRuntime().exec("input keyevent" + " " + KeyEvent.KEYCODE_BACK);
				} catch (IOException e) {
				}
			};
		}.start();
	}
}
