/*
 * Stand-in for the app's backend: accounts, sign-in, setup steps, mailed codes and profiles.
 * Error codes are the ones the app tests: login -2 wrong password, -3 unknown email; sendMail -2
 * unknown email; a QQ or WeChat account or email already bound elsewhere -10, a phone number -11.
 */
package com.app.waiguo.server;

import com.app.waiguo.server.Store.Account;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

class AccountApi {
	/** Profile fields updateUserinfo stores as posted. */
	private static final List<String> FIELDS = Arrays.asList("name", "sex", "country", "country_id", "livein", "edu",
			"carrer", "avatar", "saying", "birthday", "mobile", "voice", "qqToken", "qq_name", "wechatToken",
			"wechat_name", "longitude", "latitude");

	static Object answer(Store s, String path, Map<String, String> p, Account me) {
		if (path.equals("step")) {
			return Store.ok(step(me));
		} else if (path.equals("user/login")) {
			Account a = s.byEmail(Store.str(p.get("email")));
			if (a == null) {
				return Store.err(-3);
			}
			return a.pwd.equals(p.get("pwd")) ? login(a) : Store.err(-2);
		} else if (path.equals("user/create")) {
			String email = Store.str(p.get("email")).trim();
			if (email.isEmpty() || s.byEmail(email) != null) {
				return Store.err(-4);
			}
			Account a = s.newAccount();
			a.email = email;
			a.pwd = Store.str(p.get("pwd"));
			return login(a);
		} else if (path.equals("sendMail")) {
			String email = Store.str(p.get("email")).toLowerCase();
			// Signed in (changing the address) any address may get a code; otherwise it must be known.
			if (me == null && s.byEmail(email) == null) {
				return Store.err(-2);
			}
			s.mailCodes.put(email, String.valueOf(100000 + new Random().nextInt(900000)));
			return Store.ok(null);
		} else if (path.equals("checkCode")) {
			return codeMatches(s, p) ? Store.ok(null) : Store.err(-5);
		} else if (path.equals("user/changepassword")) {
			Account a = s.byEmail(Store.str(p.get("email")));
			if (a == null) {
				return Store.err(-3);
			}
			if (!codeMatches(s, p)) {
				return Store.err(-5);
			}
			s.mailCodes.remove(a.email.toLowerCase());
			a.pwd = Store.str(p.get("pwd"));
			return login(a);
		} else if (path.equals("thirdLogin")) {
			// The login type names the fields: qqToken and qq_name, or wechatToken and wechat_name.
			String kind = p.containsKey("wechatToken") ? "wechat" : "qq";
			String openId = Store.str(p.get(kind + "Token"));
			if (openId.isEmpty()) {
				return Store.err(-1);
			}
			Account a = s.byField(kind + "Token", openId, null);
			if (a == null) {
				a = s.newAccount();
				a.loginType = kind;
				a.p.put(kind + "Token", openId);
				a.p.put(kind + "_name", Store.str(p.get("name")));
				a.p.put("name", Store.str(p.get("name")));
			}
			return login(a);
		} else if (path.equals("user/getUserinfo")) {
			Map<String, Object> info = s.profile(me);
			info.put("email", me.email);
			info.put("login_type", me.loginType);
			info.put("mobile", Store.str(me.p.get("mobile")));
			info.put("qq_token", token(me.p.get("qqToken")));
			info.put("qq_name", Store.str(me.p.get("qq_name")));
			info.put("wechat_token", token(me.p.get("wechatToken")));
			info.put("wechat_name", Store.str(me.p.get("wechat_name")));
			return Store.ok(info);
		} else if (path.equals("user/updateUserinfo")) {
			return update(s, p, me);
		} else if (path.equals("user/i")) {
			return Store.ok(Store.obj("userInfo", s.profile(me), "friendCount", s.friendsOf(me).size(),
					"newFriendCount", s.pendingRequests(me), "visitorCount", s.visitsOf(me).size()));
		} else if (path.equals("user/homepage")) {
			Account a = s.accounts.get(Store.num(p.get("uid")));
			if (a == null) {
				return Store.err(-6);
			}
			Map<String, Object> page = s.profile(a);
			page.put("goodAt", s.goodAt(a));
			page.put("learningLang", s.learningTargets(a, "info"));
			List<Object> visits = new java.util.ArrayList<Object>();
			for (Store.Visit v : s.visitsOf(a)) {
				visits.add(Store.obj("userinfo", s.profile(s.accounts.get(v.from)), "updated_at", v.time));
			}
			page.put("visits", visits);
			List<Object> friends = new java.util.ArrayList<Object>();
			for (Account f : s.friendsOf(a)) {
				friends.add(Store.obj("userinfo", s.profile(f)));
			}
			page.put("friends", friends);
			return Store.ok(page);
		}
		return null;
	}

	private static Map<String, Object> step(Account a) {
		return Store.obj("goodat", a.goodatStep, "learning", a.learningStep, "userinfo", a.userinfoStep);
	}

	/** The sign-in answer; the step is given in the result and, for thirdLogin's reader, at the top. */
	private static Map<String, Object> login(Account a) {
		Map<String, Object> answer = Store.ok(Store.obj("token", a.token, "userid", a.id, "step", step(a)));
		answer.put("step", step(a));
		return answer;
	}

	private static boolean codeMatches(Store s, Map<String, String> p) {
		String code = s.mailCodes.get(Store.str(p.get("email")).toLowerCase());
		return code != null && code.equals(Store.str(p.get("code")).trim());
	}

	/** A binding token as the app reads it: "0" when unbound. */
	private static String token(String value) {
		return value == null || value.isEmpty() ? "0" : value;
	}

	private static Object update(Store s, Map<String, String> p, Account me) {
		for (String key : Arrays.asList("qqToken", "wechatToken")) {
			String openId = p.get(key);
			if (openId != null && !openId.equals("0") && s.byField(key, openId, me) != null) {
				return Store.err(-10);
			}
		}
		String email = p.get("email");
		if (email != null) {
			Account other = s.byEmail(email);
			if (email.trim().isEmpty() || (other != null && other != me)) {
				return Store.err(-10);
			}
			me.email = email.trim();
		}
		String mobile = p.get("mobile");
		if (mobile != null && !mobile.isEmpty() && s.byField("mobile", mobile, me) != null) {
			return Store.err(-11);
		}
		for (String key : FIELDS) {
			String value = p.get(key);
			if (value != null) {
				me.p.put(key, key.equals("birthday") ? date(value) : value);
			}
		}
		if (p.containsKey("name")) {
			me.userinfoStep = 1;
		}
		return Store.ok(null);
	}

	/** Birthdays are kept as yyyy-MM-dd (the app sends e.g. "1990-5-7 ") */
	private static String date(String value) {
		String[] parts = value.trim().split("-");
		if (parts.length < 3) {
			return value.trim();
		}
		return String.format("%04d-%02d-%02d", Store.num(parts[0]), Store.num(parts[1]), Store.num(parts[2]));
	}
}
