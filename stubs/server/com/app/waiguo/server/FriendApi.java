/*
 * Stand-in for the app's backend: people nearby and search, friend requests, friendships,
 * blacklist and visits. friend/status answers -5 nothing, -2 blacklisted, 0 request pending (uid:
 * who it was sent to), 1 friends.
 */
package com.app.waiguo.server;

import com.app.waiguo.server.Store.Account;
import com.app.waiguo.server.Store.FriendRequest;
import com.app.waiguo.server.Store.Visit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class FriendApi {
	private static final int PAGE = 10;

	static Object answer(final Store s, String path, Map<String, String> p, final Account me) {
		if (path.equals("user/nearby")) {
			// Each page asks for a larger radius; the first radius asked is the step, and a page
			// brings only the ring it adds, nearest first.
			int radius = Store.num(p.get("nearby"));
			if (me.nearbyStep == 0 || radius < me.nearbyStep) {
				me.nearbyStep = radius;
			}
			List<Account> list = new ArrayList<Account>();
			for (Account a : s.accounts.values()) {
				double d = distance(me, a);
				if (a != me && d <= radius && (radius <= me.nearbyStep || d > radius - me.nearbyStep)) {
					list.add(a);
				}
			}
			return Store.ok(people(s, byDistance(me, list)));
		} else if (path.equals("user/nearbysearch")) {
			return Store.ok(people(s, byDistance(me, search(s, p, me))));
		} else if (path.equals("friend/search")) {
			List<Account> list = search(s, p, me);
			int page = Math.max(1, Store.num(p.get("page")));
			int from = Math.min(list.size(), (page - 1) * PAGE);
			return Store.ok(people(s, list.subList(from, Math.min(list.size(), from + PAGE))));
		} else if (path.equals("friend/status")) {
			int other = Store.num(p.get("uid"));
			FriendRequest r = request(s, me.id, other);
			int status = -5;
			if (s.isBlack(me.id, other)) {
				status = -2;
			} else if (s.isFriend(me.id, other)) {
				status = 1;
			} else if (r != null && r.status == 0) {
				status = 0;
			}
			return Store.ok(Store.obj("status", status, "uid", r == null ? 0 : r.to));
		} else if (path.equals("friend/set")) {
			int other = Store.num(p.get("friendId"));
			if (!s.accounts.containsKey(other) || other == me.id) {
				return Store.err(-6);
			}
			FriendRequest r = request(s, me.id, other);
			if (r != null) {
				s.requests.remove(r);
			}
			r = new FriendRequest();
			r.from = me.id;
			r.to = other;
			r.msg = Store.str(p.get("msg"));
			r.time = Store.now();
			s.requests.add(r);
			return Store.ok(null);
		} else if (path.equals("friend/unblack")) {
			// Accepts a request, or takes someone off the blacklist: either way they are friends.
			int other = Store.num(p.get("friendUid"));
			if (!s.accounts.containsKey(other)) {
				return Store.err(-6);
			}
			s.blacks.remove(me.id + ">" + other);
			s.friends.add(Store.pair(me.id, other));
			FriendRequest r = request(s, me.id, other);
			if (r != null) {
				r.status = 1;
			}
			return Store.ok(null);
		} else if (path.equals("friend/black")) {
			int other = Store.num(p.get("friendUid"));
			s.blacks.add(me.id + ">" + other);
			s.friends.remove(Store.pair(me.id, other));
			return Store.ok(null);
		} else if (path.equals("friend/addrecent")) {
			int other = Store.num(p.get("vid"));
			if (!s.accounts.containsKey(other) || other == me.id) {
				return Store.err(-6);
			}
			for (int i = s.visits.size() - 1; i >= 0; i--) {
				Visit v = s.visits.get(i);
				if (v.from == me.id && v.to == other) {
					s.visits.remove(i);
				}
			}
			Visit v = new Visit();
			v.from = me.id;
			v.to = other;
			v.seq = s.nextId++;
			v.time = Store.now();
			s.visits.add(v);
			return Store.ok(null);
		} else if (path.equals("friend/recent")) {
			List<Object> list = new ArrayList<Object>();
			for (Visit v : s.visitsOf(me)) {
				Map<String, Object> person = s.friend(s.accounts.get(v.from));
				person.put("updated_at", v.time);
				list.add(person);
				me.visitSeen = Math.max(me.visitSeen, v.seq);
			}
			return Store.ok(list);
		} else if (path.equals("friend/newfriends")) {
			List<Object> list = new ArrayList<Object>();
			for (int i = s.requests.size() - 1; i >= 0; i--) {
				FriendRequest r = s.requests.get(i);
				if (r.to == me.id) {
					Account a = s.accounts.get(r.from);
					list.add(Store.obj("uid", a.id, "username", Store.str(a.p.get("name")), "request_msg", r.msg,
							"icon", Store.str(a.p.get("avatar")), "country_id", Store.num(a.p.get("country_id")),
							"country", Store.str(a.p.get("country")), "status", r.status, "updated_at", r.time));
				}
			}
			return Store.ok(list);
		} else if (path.equals("friend/get")) {
			// Grouped by the first language each friend speaks well, under "1".."8" and "999".
			Map<String, List<Object>> groups = new LinkedHashMap<String, List<Object>>();
			for (int id : Store.LANG_IDS) {
				groups.put(String.valueOf(id), new ArrayList<Object>());
			}
			for (Account a : s.friendsOf(me)) {
				String key = a.goodat.isEmpty() ? "999" : String.valueOf(a.goodat.get(0)[0]);
				(groups.containsKey(key) ? groups.get(key) : groups.get("999")).add(s.profile(a));
			}
			return Store.ok(groups);
		}
		return null;
	}

	/** The latest friend request between the two, either way, or null. */
	private static FriendRequest request(Store s, int a, int b) {
		for (int i = s.requests.size() - 1; i >= 0; i--) {
			FriendRequest r = s.requests.get(i);
			if ((r.from == a && r.to == b) || (r.from == b && r.to == a)) {
				return r;
			}
		}
		return null;
	}

	private static List<Object> people(Store s, List<Account> accounts) {
		List<Object> list = new ArrayList<Object>();
		for (Account a : accounts) {
			list.add(s.friend(a));
		}
		return list;
	}

	/** Everyone but me matching every filter the app sends (the keyword is one of them). */
	private static List<Account> search(Store s, Map<String, String> p, Account me) {
		List<Account> list = new ArrayList<Account>();
		String keyword = Store.str(p.get("inputValue")).trim().toLowerCase();
		int sex = Store.num(p.get("sexId"));
		int learning = Store.num(p.get("learingLangId"));
		int goodat = Store.num(p.get("goodatLandId"));
		int level = Store.num(p.get("levelId"));
		String livein = Store.str(p.get("livein"));
		String country = Store.str(p.get("country"));
		for (Account a : s.accounts.values()) {
			if (a == me) {
				continue;
			}
			boolean match = (keyword.isEmpty() || Store.str(a.p.get("name")).toLowerCase().contains(keyword)
					|| a.email.equalsIgnoreCase(keyword) || String.valueOf(a.id).equals(keyword))
					&& (sex == 0 || Store.num(a.p.get("sex")) == sex)
					&& matches(Store.str(a.p.get("livein")), livein) && matches(Store.str(a.p.get("country")), country);
			if (learning != 0) {
				boolean found = false;
				for (int[] l : a.learning) {
					found |= l[0] == learning;
				}
				match &= found;
			}
			if (goodat != 0 || level != 0) {
				boolean found = false;
				for (int[] g : a.goodat) {
					found |= (goodat == 0 || g[0] == goodat) && (level == 0 || g[1] == level);
				}
				match &= found;
			}
			if (match) {
				list.add(a);
			}
		}
		return list;
	}

	/** An empty filter matches anything; otherwise one must contain the other (the app's country filter is the English and Chinese names joined). */
	private static boolean matches(String value, String filter) {
		return filter.isEmpty() || (!value.isEmpty() && (filter.contains(value) || value.contains(filter)));
	}

	private static List<Account> byDistance(final Account me, List<Account> list) {
		Collections.sort(list, new Comparator<Account>() {
			@Override
			public int compare(Account a, Account b) {
				return Double.compare(distance(me, a), distance(me, b));
			}
		});
		return list;
	}

	/** Metres between the two stored locations. */
	private static double distance(Account a, Account b) {
		double lat1 = Math.toRadians(Store.dbl(a.p.get("latitude")));
		double lat2 = Math.toRadians(Store.dbl(b.p.get("latitude")));
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(Store.dbl(b.p.get("longitude")) - Store.dbl(a.p.get("longitude")));
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
