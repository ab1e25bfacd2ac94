package com.obbedor.app.core.common;

/**
 * Turns a name into a short code usable inside product codes and file names.
 */
public class CodeUtil {

	/**
	 * The upper-case initials of the name's words, Chinese characters counted by their pinyin; digits
	 * are kept. For example "饮料 2" gives "YL2". A name with no letter or digit gives "0".
	 */
	public static String toCode(String name) {
		String pinyin = StringUtils.toPinyinWords(name);
		StringBuilder code = new StringBuilder();
		for (String word : pinyin.split("\\s+")) {
			if (word.length() == 0)
				continue;
			char first = word.charAt(0);
			if (Character.isDigit(first)) {
				for (int i = 0; i < word.length() && Character.isDigit(word.charAt(i)); i++) {
					code.append(word.charAt(i));
				}
			} else if ((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z')) {
				code.append(Character.toUpperCase(first));
			}
		}
		return code.length() == 0 ? "0" : code.toString();
	}
}
