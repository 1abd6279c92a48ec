// Stand-in for the QQ sign-in SDK: login hands the request to the QQ app for a result, and
// onActivityResultData turns the QQ app's answer (a JSON string in the "key_response" extra) into
// the JSONObject the listener receives.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
	public static final String KEY_RESPONSE = "key_response";
	public static final int REQUEST_LOGIN = 11101;

	private QQToken qqToken;

	private Tencent(String appId) {
		qqToken = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.setPackage(QQ_PACKAGE);
		intent.putExtra("app_id", qqToken.getAppId());
		intent.putExtra("scope", scope);
		try {
			activity.startActivityForResult(intent, REQUEST_LOGIN);
		} catch (ActivityNotFoundException e) {
			// Without the QQ app this fails at once, whereas the QQ SDK falls back to a web
			// sign-in page.
			listener.onError(new UiError(-1, "QQ app not found", e.getMessage()));
		}
	}

	/**
	 * Returns false when the result is not the answer to login.
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_LOGIN) {
			return false;
		}
		String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
		if (resultCode != Activity.RESULT_OK || response == null) {
			listener.onCancel();
			return true;
		}
		try {
			listener.onComplete(new JSONObject(response));
		} catch (JSONException e) {
			listener.onError(new UiError(-4, "invalid answer", response));
		}
		return true;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		qqToken.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		qqToken.setOpenId(openId);
	}

	public QQToken getQQToken() {
		return qqToken;
	}
}
