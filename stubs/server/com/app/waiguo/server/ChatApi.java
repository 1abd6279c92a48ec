/*
 * Stand-in for the app's backend: chats (ids, read state, voice played), the message overview
 * (friend requests, visits, official notices, conversations) and the notices. chat/send answers -8
 * between blacklisted people.
 */
package com.app.waiguo.server;

import com.app.waiguo.server.Store.Account;
import com.app.waiguo.server.Store.Message;
import com.app.waiguo.server.Store.Notice;
import com.app.waiguo.server.Store.Visit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ChatApi {
	private static final int PAGE = 20;
	private static final int HISTORY_PAGE = 10;
	/** The sender shown for official notices (uid 0). */
	private static final String OFFICIAL = "Official notice";

	static Object answer(Store s, String path, Map<String, String> p, Account me) {
		if (path.equals("msg/friendrequest")) {
			return Store.ok(Store.obj("count", s.pendingRequests(me)));
		} else if (path.equals("msg/visit")) {
			int count = 0;
			for (Visit v : s.visitsOf(me)) {
				count += v.seq > me.visitSeen ? 1 : 0;
			}
			return Store.ok(Store.obj("count", count));
		} else if (path.equals("msg/official")) {
			List<Object> list = new ArrayList<Object>();
			if (!s.notices.isEmpty()) {
				Notice last = s.notices.get(s.notices.size() - 1);
				int count = 0;
				for (Notice n : s.notices) {
					count += n.id > me.noticeSeen ? 1 : 0;
				}
				list.add(Store.obj("type", 2, "uid", 0, "to_uid", 0, "key", "official", "title", OFFICIAL,
						"userName", OFFICIAL, "userInfo", Store.obj("id", 0, "name", OFFICIAL), "latestMsg", last.msg,
						"content", last.msg, "sendtime", last.time, "count", count));
			}
			return Store.ok(list);
		} else if (path.equals("msg/chat") || path.equals("chat/history")) {
			// One row per conversation, latest first; msg/chat only those with unread messages.
			Map<Integer, Message> latest = new LinkedHashMap<Integer, Message>();
			for (int i = s.messages.size() - 1; i >= 0; i--) {
				Message m = s.messages.get(i);
				if (m.from == me.id || m.to == me.id) {
					int other = m.from == me.id ? m.to : m.from;
					if (!latest.containsKey(other)) {
						latest.put(other, m);
					}
				}
			}
			List<Object> rows = new ArrayList<Object>();
			for (Map.Entry<Integer, Message> entry : latest.entrySet()) {
				int unread = 0;
				for (Message m : s.messages) {
					unread += m.from == entry.getKey() && m.to == me.id && !m.read ? 1 : 0;
				}
				if (path.equals("chat/history") || unread > 0) {
					rows.add(conversation(s, me, s.accounts.get(entry.getKey()), entry.getValue(), unread));
				}
			}
			if (path.equals("chat/history")) {
				int from = Math.min(rows.size(), (Math.max(1, Store.num(p.get("page"))) - 1) * HISTORY_PAGE);
				rows = rows.subList(from, Math.min(rows.size(), from + HISTORY_PAGE));
			}
			return Store.ok(rows);
		} else if (path.equals("chat/get")) {
			// The latest page, or the page before upId, or everything after downId; oldest first.
			int other = Store.num(p.get("toUid"));
			int upId = Store.num(p.get("upId"));
			int downId = Store.num(p.get("downId"));
			List<Object> list = new ArrayList<Object>();
			for (int i = s.messages.size() - 1; i >= 0 && (downId != 0 || list.size() < PAGE); i--) {
				Message m = s.messages.get(i);
				boolean between = (m.from == me.id && m.to == other) || (m.from == other && m.to == me.id);
				if (between && (upId == 0 || m.id < upId) && m.id > downId) {
					list.add(chat(s, m));
				}
			}
			Collections.reverse(list);
			return Store.ok(list);
		} else if (path.equals("chat/send")) {
			int other = Store.num(p.get("toUid"));
			if (!s.accounts.containsKey(other)) {
				return Store.err(-6);
			}
			if (s.isBlack(me.id, other)) {
				return Store.err(-8);
			}
			Message m = new Message();
			m.id = s.nextId++;
			m.from = me.id;
			m.to = other;
			m.msg = Store.str(p.get("msg"));
			m.type = Math.max(1, Store.num(p.get("msgType")));
			m.voiceTime = Store.str(p.get("voiceTime"));
			m.time = Store.now();
			s.messages.add(m);
			return Store.ok(chat(s, m));
		} else if (path.equals("chat/updatereadtime")) {
			int other = Store.num(p.get("toUid"));
			for (Message m : s.messages) {
				if (m.from == other && m.to == me.id) {
					m.read = true;
				}
			}
			return Store.ok(null);
		} else if (path.equals("chat/updatevoicetime")) {
			int id = Store.num(p.get("msgId"));
			for (Message m : s.messages) {
				if (m.id == id && m.to == me.id) {
					m.readStatus = 1;
				}
			}
			return Store.ok(null);
		} else if (path.equals("notice/get")) {
			// Page 1 is the latest notices, each further page older ones; oldest first.
			int page = Math.max(1, Store.num(p.get("page")));
			List<Object> list = new ArrayList<Object>();
			for (int i = s.notices.size() - 1 - (page - 1) * PAGE; i >= 0 && list.size() < PAGE; i--) {
				Notice n = s.notices.get(i);
				me.noticeSeen = Math.max(me.noticeSeen, n.id);
				list.add(Store.obj("id", n.id, "uid", 0, "msg", n.msg, "type", 1, "updated_at", n.time, "read_status",
						1, "succeed", true, "userInfo", Store.obj("id", 0, "name", OFFICIAL)));
			}
			Collections.reverse(list);
			return Store.ok(list);
		}
		return null;
	}

	private static Map<String, Object> chat(Store s, Message m) {
		return Store.obj("id", m.id, "uid", m.from, "to_uid", m.to, "msg", m.msg, "type", m.type, "voice_time",
				m.voiceTime, "updated_at", m.time, "read_status", m.readStatus, "succeed", true, "userInfo",
				s.profile(s.accounts.get(m.from)));
	}

	private static Map<String, Object> conversation(Store s, Account me, Account other, Message m, int unread) {
		return Store.obj("type", 1, "key", Store.pair(me.id, other.id), "uid", m.from, "to_uid", m.to, "title",
				Store.str(other.p.get("name")), "userName", Store.str(other.p.get("name")), "userInfo",
				s.profile(s.accounts.get(m.from)), "friendInfo", s.profile(other), "msgType", String.valueOf(m.type),
				"latestMsg", m.msg, "sendtime", m.time, "count", unread);
	}
}
