/*
 * Sorts NationalityEntity values by their sortLetters string.
 */
package com.app.waiguo.util;

import com.app.waiguo.data.NationalityEntity;

import java.util.Comparator;

/** Orders nationalities by sort letter A-Z, with "#" last. */
public class PinyinComparator implements Comparator<NationalityEntity> {

	@Override
	public int compare(NationalityEntity o1, NationalityEntity o2) {
		// Two "#" entries are equal; "#" compared with any other value returns 1, so a "#" entry
		// goes after a "Z" entry.
		if (o1.getSortLetters().equals("#")) {
			return o2.getSortLetters().equals("#") ? 0 : 1;
		} else if (o2.getSortLetters().equals("#")) {
			return -1;
		} else {
			// compareTo compares char codes, so "B" comes before "C" and any upper-case letter
			// before any lower-case one.
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}
	}
}
