/*
 * Converts a string one UTF-16 char at a time through pinyin4j, using one shared output format set
 * to lower case with no tone marks.
 */
package com.app.waiguo.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/** Turns Chinese characters into toneless lower-case pinyin; other characters are kept. */
public class CharacterParser {
	/**
	 * Created once when the class loads; the constructor is private, so getInstance is the only
	 * way to get it.
	 */
	private static CharacterParser characterParser = new CharacterParser();
	private HanyuPinyinOutputFormat format;

	private CharacterParser() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static CharacterParser getInstance() {
		return characterParser;
	}

	/** For example "中国" gives "zhongguo" and "China" stays "China". */
	public String getSelling(String chs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			String[] pinyin = null;
			try {
				// pinyin4j returns null for a char that is not a Chinese character, and that char
				// is then appended unchanged.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// If the format is rejected, the stack trace is logged and the char is kept as it
				// is.
				e.printStackTrace();
			}
			if (pinyin != null && pinyin.length > 0) {
				// A char with several readings gives several strings, and only the first is used,
				// so a word can come out with a reading other than the one meant in context.
				sb.append(pinyin[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
