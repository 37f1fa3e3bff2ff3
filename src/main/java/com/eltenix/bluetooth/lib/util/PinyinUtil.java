/*
 * Turns text into toneless pinyin one char at a time, using one output format that the static
 * block sets up once and every call shares. Readings are joined with no separator, so "中文" becomes
 * "zhongwen".
 */
package com.eltenix.bluetooth.lib.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		// Drops tone marks and tone digits, so each reading is bare letters.
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// Writes ü as the letter v.
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/** Chinese characters become toneless pinyin (first reading); other characters stay. */
	public static String getPinyin(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] pinyin = null;
			try {
				// Gives null for a char with no Chinese reading, and several readings for a char
				// that has more than one.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// not with this format
			}
			sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c));
		}
		return sb.toString();
	}
}
