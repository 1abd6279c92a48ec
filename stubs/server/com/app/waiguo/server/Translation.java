/*
 * Plain stand-in for the outside translation service the app calls (api/trans/vip/translate):
 * no translation is done; it answers from its input, the text marked with the target language, in
 * the shape the app reads (TranslateResponse: from, to, trans_result [{src, dst}]).
 */
package com.app.waiguo.server;

import java.util.Collections;
import java.util.Map;

/**
 * Does no translating: dst echoes q, tagged with the target.
 */
class Translation {

	static Object answer(Map<String, String> p) {
		String q = Store.str(p.get("q"));
		String to = Store.str(p.get("to"));
		return Store.obj("from", Store.str(p.get("from")), "to", to, "trans_result",
				Collections.singletonList(Store.obj("src", q, "dst", "[" + to + "] " + q)));
	}
}
