/*
 * Handles WeChat's authorization answer through a chain of HTTP requests, all answered by the same
 * Volley listener. requestType records which request is in flight. Request 1 exchanges the code
 * for an access token and openid, and request 2 fetches the nickname. Then request 3 binds that
 * account to the signed-in user, or request 4 logs in with it, chosen by
 * WaiGuoApplication.isWXBind. Any error, missing openid or final answer ends with finish.
 */
package com.app.waiguo.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.activity.BaseActivity;
import com.app.waiguo.activity.GoodLanguageActivity;
import com.app.waiguo.activity.LearnLanguageActivity;
import com.app.waiguo.activity.MainActivity;
import com.app.waiguo.activity.SettingsUserInfoActivity;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.BaseResponse;
import com.app.waiguo.data.LoginResponse;
import com.app.waiguo.data.StepEntity;
import com.app.waiguo.data.WXUserInfo;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives WeChat's answer to the sign-in request sent from LoginHintActivity or MyAccountActivity:
 * gets the WeChat user for the code, then binds it to the account (WaiGuoApplication.isWXBind) or
 * logs in with it.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler,
		Response.Listener<String>, Response.ErrorListener {

	private IWXAPI api;
	private RequestQueue mQueue;
	/**
	 * Each request is queued only from the previous answer, so one field tells onResponse which
	 * answer it is reading.
	 */
	private int requestType;
	/**
	 * Kept from request 1 because request 3 or 4 sends it as wechatToken.
	 */
	private String openid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		// handleIntent returns false when the intent carries nothing for the handler, and the
		// activity then closes.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest delivery when the activity is reused.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Cancelled or denied sign-ins, and any answer other than an authorization, close the
		// activity at once.
		if (resp.errCode != BaseResp.ErrCode.ERR_OK || !(resp instanceof SendAuth.Resp)) {
			finish();
			return;
		}
		requestType = 1;
		mQueue.add(new StringRequest(Method.GET,
				"https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code="
						+ ((SendAuth.Resp) resp).code + "&grant_type=authorization_code", this, this));
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		finish();
	}

	@Override
	public void onResponse(String json) {
		Gson gson = new Gson();
		switch (requestType) {
		case 1:
			WXUserInfo token = gson.fromJson(json, WXUserInfo.class);
			openid = token.getOpenid();
			// Without an openid the exchange gave no usable token, so the chain stops here.
			if (openid == null) {
				finish();
				return;
			}
			requestType = 2;
			mQueue.add(new StringRequest(Method.GET, "https://api.weixin.qq.com/sns/userinfo?access_token="
					+ token.getAccess_token() + "&openid=" + openid, this, this));
			break;
		case 2:
			final String nickname = gson.fromJson(json, WXUserInfo.class).getNickname();
			final boolean bind = WaiGuoApplication.isWXBind;
			// The flag is read once and captured as final, so getParams, which Volley calls later,
			// sees the same choice as the URL.
			requestType = bind ? 3 : 4;
			String url = bind ? "https://api.sample-app.example/user/updateUserinfo"
					: "https://api.sample-app.example/thirdLogin";
			mQueue.add(new StringRequest(Method.POST, url, this, this) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					if (bind) {
						map.put("token", WaiGuoApplication.token);
						map.put("wechat_name", nickname);
					} else {
						map.put("name", nickname);
					}
					map.put("wechatToken", openid);
					Util.putMap(map);
					return map;
				}

			});
			break;
		case 3:
			int code = gson.fromJson(json, BaseResponse.class).getErrorCode();
			// Codes other than 0 and -10 show no toast; the activity closes in every case.
			if (code == 0) {
				Util.showToast(getApplicationContext(), getString(R.string.bind_succeed));
			} else if (code == -10) {
				Util.showToast(getApplicationContext(), getString(R.string.bind_failure));
			}
			finish();
			break;
		case 4:
			LoginResponse response = gson.fromJson(json, LoginResponse.class);
			if (response.getErrorCode() == 0) {
				WaiGuoApplication.token = response.getResult().getToken();
				WaiGuoApplication.uid = response.getResult().getUserid();
				Util.saveToken(getApplicationContext(), WaiGuoApplication.token, "");
				Util.saveUid(getApplicationContext(), WaiGuoApplication.uid);
				StepEntity stepEntity = response.getStep();
				Intent intent;
				// The first step flag still 0 picks the screen, checked in the order goodat,
				// learning, userinfo; with none 0 the main screen opens.
				if (stepEntity.getGoodat() == 0) {
					intent = new Intent(this, GoodLanguageActivity.class);
				} else if (stepEntity.getLearning() == 0) {
					intent = new Intent(this, LearnLanguageActivity.class);
					intent.putExtra("isInvisible", true);
				} else if (stepEntity.getUserinfo() == 0) {
					intent = new Intent(this, SettingsUserInfoActivity.class);
				} else {
					intent = new Intent(this, MainActivity.class);
				}
				startActivity(intent);
				// Set only after a successful login; a failed one just closes.
				WaiGuoApplication.isWXLogin = true;
			}
			finish();
			break;
		}
	}
}
