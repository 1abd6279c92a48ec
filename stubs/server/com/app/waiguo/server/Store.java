/*
 * Stand-in for the app's backend: the in-memory store behind the stand-in server, and the JSON
 * pieces several answers share. Field names follow the app's data classes (com.app.waiguo.data).
 */
package com.app.waiguo.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Store {
	/** Language ids in the app's order (util.Util); 999 is "other". */
	static final int[] LANG_IDS = { 1, 2, 3, 4, 5, 6, 7, 8, 999 };
	static final String[] LANG_NAMES = { "Chinese", "English", "Spanish", "French", "Japanese", "Korean", "German",
			"Russian", "Other" };
	static final String[] DEFAULT_TARGETS = { "Daily conversation", "Travel", "Work", "Exams", "Culture" };

	static class Account {
		int id;
		String email = "", pwd = "", token, loginType = "email";
		int goodatStep, learningStep, userinfoStep;
		/** Profile fields under the names the app posts them (name, sex, livein, qqToken...). */
		Map<String, String> p = new HashMap<String, String>();
		/** {lang_id, lang_level} */
		List<int[]> goodat = new ArrayList<int[]>();
		/** {lang_id, target id}, sorted by language */
		List<int[]> learning = new ArrayList<int[]>();
		int noticeSeen, visitSeen, nearbyStep;
	}

	static class Message {
		int id, from, to, type, readStatus;
		String msg, voiceTime = "", time;
		boolean read;
	}

	static class FriendRequest {
		int from, to, status;
		String msg, time;
	}

	static class Visit {
		int from, to, seq;
		String time;
	}

	static class Target {
		int id, langId;
		String name;
	}

	static class Notice {
		int id;
		String msg, time;
	}

	Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	Map<String, String> mailCodes = new HashMap<String, String>();
	List<Target> targets = new ArrayList<Target>();
	List<FriendRequest> requests = new ArrayList<FriendRequest>();
	/** "a_b" with a < b */
	Set<String> friends = new HashSet<String>();
	/** "a>b": a has blacklisted b */
	Set<String> blacks = new HashSet<String>();
	List<Visit> visits = new ArrayList<Visit>();
	List<Message> messages = new ArrayList<Message>();
	List<Notice> notices = new ArrayList<Notice>();
	Map<String, byte[]> files = new HashMap<String, byte[]>();
	int nextUid = 10001, nextId = 1;

	Store() {
		for (int lang : LANG_IDS) {
			for (String name : DEFAULT_TARGETS) {
				addTarget(lang, name);
			}
		}
	}

	Account newAccount() {
		Account a = new Account();
		a.id = nextUid++;
		a.token = UUID.randomUUID().toString().replace("-", "");
		accounts.put(a.id, a);
		return a;
	}

	Account byToken(String token) {
		for (Account a : accounts.values()) {
			if (a.token.equals(token)) {
				return a;
			}
		}
		return null;
	}

	Account byEmail(String email) {
		for (Account a : accounts.values()) {
			if (a.email.length() > 0 && a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	/** The account other than me whose profile field key holds value, or null. */
	Account byField(String key, String value, Account me) {
		for (Account a : accounts.values()) {
			if (a != me && value.equals(a.p.get(key))) {
				return a;
			}
		}
		return null;
	}

	Target addTarget(int langId, String name) {
		Target t = new Target();
		t.id = nextId++;
		t.langId = langId;
		t.name = name;
		targets.add(t);
		return t;
	}

	Target target(int id) {
		for (Target t : targets) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	static String pair(int a, int b) {
		return Math.min(a, b) + "_" + Math.max(a, b);
	}

	boolean isFriend(int a, int b) {
		return friends.contains(pair(a, b));
	}

	boolean isBlack(int a, int b) {
		return blacks.contains(a + ">" + b) || blacks.contains(b + ">" + a);
	}

	List<Account> friendsOf(Account me) {
		List<Account> list = new ArrayList<Account>();
		for (Account a : accounts.values()) {
			if (a != me && isFriend(me.id, a.id)) {
				list.add(a);
			}
		}
		return list;
	}

	/** Visits of this account, latest first, one per visitor. */
	List<Visit> visitsOf(Account me) {
		List<Visit> list = new ArrayList<Visit>();
		for (int i = visits.size() - 1; i >= 0; i--) {
			if (visits.get(i).to == me.id) {
				list.add(visits.get(i));
			}
		}
		return list;
	}

	int pendingRequests(Account me) {
		int count = 0;
		for (FriendRequest r : requests) {
			if (r.to == me.id && r.status == 0) {
				count++;
			}
		}
		return count;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static int num(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static double dbl(String value) {
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String str(String value) {
		return value == null ? "" : value;
	}

	static String langName(int id) {
		for (int i = 0; i < LANG_IDS.length; i++) {
			if (LANG_IDS[i] == id) {
				return LANG_NAMES[i];
			}
		}
		return LANG_NAMES[LANG_NAMES.length - 1];
	}

	static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	static Map<String, Object> ok(Object result) {
		return result == null ? obj("errorCode", 0) : obj("errorCode", 0, "result", result);
	}

	static Map<String, Object> err(int code) {
		return obj("errorCode", code);
	}

	/** The public profile (Userinfo, FriendEntity, HomePageEntity and UserInfoEntity share these). */
	Map<String, Object> profile(Account a) {
		return obj("id", a.id, "name", str(a.p.get("name")), "avatar", str(a.p.get("avatar")), "sex",
				num(a.p.get("sex")), "country", str(a.p.get("country")), "country_id", num(a.p.get("country_id")),
				"city", str(a.p.get("livein")), "saying", str(a.p.get("saying")), "edu", str(a.p.get("edu")),
				"carrer", str(a.p.get("carrer")), "birthday", str(a.p.get("birthday")), "voice",
				str(a.p.get("voice")));
	}

	/** Languages spoken well: [{lang_id, lang_level, lang_name}] */
	List<Object> goodAt(Account a) {
		List<Object> list = new ArrayList<Object>();
		for (int[] g : a.goodat) {
			list.add(obj("lang_id", g[0], "lang_level", g[1], "lang_name", langName(g[0])));
		}
		return list;
	}

	/** One entry per learning target: [{lang_id, key: {id, name}}] */
	List<Object> learningTargets(Account a, String key) {
		List<Object> list = new ArrayList<Object>();
		for (int[] l : a.learning) {
			Target t = target(l[1]);
			list.add(obj("lang_id", l[0], key, obj("id", l[1], "name", t == null ? "" : t.name)));
		}
		return list;
	}

	/** A person in a list (nearby, search, visitors): profile, languages and labels. */
	Map<String, Object> friend(Account a) {
		Map<String, Object> map = profile(a);
		map.put("goodAt", goodAt(a));
		List<Object> learning = new ArrayList<Object>();
		int last = -1;
		for (int[] l : a.learning) {
			if (l[0] != last) {
				learning.add(obj("lang_id", l[0], "lang_name", langName(l[0])));
				last = l[0];
			}
		}
		map.put("learningLang", learning);
		return map;
	}
}
