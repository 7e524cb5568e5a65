package com.talvibex.laser.service.tool.util;

/**
 * 功能：字符串工具类
 */
public class StringUtils {

	/**
	 * True for null, the empty string and a string of white space only.
	 */
	public static boolean isBlank(String str) {
		// trim drops every char up to U+0020, so control characters count as blank; other Unicode
		// spaces such as U+00A0 do not.
		return null == str || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
