package kd.bos.dataentity.utils;

/**
 * Stand-in for the host platform's string helpers, handed on to commons-lang3.
 */
public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String text) {
		return org.apache.commons.lang3.StringUtils.isEmpty(text);
	}

	public static boolean equals(String a, String b) {
		return org.apache.commons.lang3.StringUtils.equals(a, b);
	}
}
