/*
 * Stand-in for the outside utility library com.mttk.api.util, which no registry serves:
 * only the members this project calls.
 */
package com.mttk.api.util;

public final class StringUtil {
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean notEmpty(String value) {
		return !isEmpty(value);
	}
}
