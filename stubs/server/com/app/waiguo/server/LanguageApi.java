/*
 * Stand-in for the app's backend: the language list, the languages a user speaks well (with
 * levels) and learns (with targets), and the learning targets of each language.
 */
package com.app.waiguo.server;

import com.app.waiguo.server.Store.Account;
import com.app.waiguo.server.Store.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class LanguageApi {

	static Object answer(Store s, String path, Map<String, String> p, Account me) {
		if (path.equals("config/languages")) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < Store.LANG_IDS.length; i++) {
				int id = Store.LANG_IDS[i];
				list.add(Store.obj("id", id, "languageId", String.valueOf(id), "language", Store.LANG_NAMES[i]));
			}
			return Store.ok(list);
		} else if (path.equals("user/select")) {
			Map<String, Object> answer = Store.ok(null);
			answer.put("goodat", s.goodAt(me));
			answer.put("learning", s.learningTargets(me, "targetInfo"));
			return answer;
		} else if (path.equals("goodat/add")) {
			// "|id_level|id_level..."
			me.goodat.clear();
			for (String item : Store.str(p.get("goodat")).split("\\|")) {
				String[] parts = item.split("_");
				if (parts.length == 2) {
					me.goodat.add(new int[] { Store.num(parts[0]), Store.num(parts[1]) });
				}
			}
			me.goodatStep = 1;
			return Store.ok(null);
		} else if (path.equals("learning/add")) {
			// "lang_target,target|lang_target"
			me.learning.clear();
			for (String item : Store.str(p.get("targets")).split("\\|")) {
				String[] parts = item.split("_");
				if (parts.length == 2) {
					for (String target : parts[1].split(",")) {
						me.learning.add(new int[] { Store.num(parts[0]), Store.num(target) });
					}
				}
			}
			Collections.sort(me.learning, new Comparator<int[]>() {
				@Override
				public int compare(int[] a, int[] b) {
					return a[0] != b[0] ? a[0] - b[0] : a[1] - b[1];
				}
			});
			me.learningStep = 1;
			return Store.ok(null);
		} else if (path.equals("target/get")) {
			int langId = Store.num(p.get("langId"));
			List<Object> list = new ArrayList<Object>();
			for (Target t : s.targets) {
				if (t.langId == langId) {
					list.add(Store.obj("id", t.id, "name", t.name));
				}
			}
			return Store.ok(list);
		} else if (path.equals("target/add")) {
			String name = Store.str(p.get("name")).trim();
			if (name.isEmpty()) {
				return Store.err(-1);
			}
			Target t = s.addTarget(Store.num(p.get("langId")), name);
			return Store.ok(Store.obj("id", t.id, "name", t.name));
		}
		return null;
	}
}
