/*
 * Plain stand-in for WeChat's sign-in service, which WXEntryActivity asks for the WeChat user:
 * sns/oauth2/access_token turns a code into an openid (the openid follows from the code) and an
 * access token, sns/userinfo gives that openid's nickname (which follows from the openid).
 */
package com.app.waiguo.server;

import java.util.Map;

class WeChatSignIn {

	static Object answer(String path, Map<String, String> p) {
		// Accepts any non-empty code and ignores appid and secret, unlike WeChat, which checks all
		// three.
		if (path.equals("sns/oauth2/access_token")) {
			String code = Store.str(p.get("code"));
			if (code.isEmpty()) {
				return Store.obj("errcode", 40029, "errmsg", "invalid code");
			}
			String openid = "wx-" + code;
			return Store.obj("access_token", "token-" + openid, "expires_in", 7200, "openid", openid);
		}
		String openid = Store.str(p.get("openid"));
		if (openid.isEmpty() || !Store.str(p.get("access_token")).equals("token-" + openid)) {
			return Store.obj("errcode", 40001, "errmsg", "invalid access_token");
		}
		return Store.obj("openid", openid, "nickname", "WeChat " + openid.substring(3));
	}
}
