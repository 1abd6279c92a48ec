// Stand-in for the QQ sign-in SDK: getUserInfo answers, on the main thread, from what the token
// holds: {"ret":0, "nickname":"user_<openid>"}.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private QQToken qqToken;

	public UserInfo(Context context, QQToken qqToken) {
		this.qqToken = qqToken;
	}

	/**
	 * Answers locally from the openId, unlike the QQ SDK, which fetches the profile over the
	 * network.
	 */
	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (qqToken.getOpenId() == null) {
					listener.onError(new UiError(-1, "not signed in", null));
					return;
				}
				try {
					JSONObject object = new JSONObject();
					object.put("ret", 0);
					object.put("nickname", "user_" + qqToken.getOpenId());
					listener.onComplete(object);
				} catch (JSONException e) {
					listener.onError(new UiError(-4, e.getMessage(), null));
				}
			}
		});
	}
}
