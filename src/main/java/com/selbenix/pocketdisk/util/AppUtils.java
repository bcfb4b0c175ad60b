package com.selbenix.pocketdisk.util;

public class AppUtils {
	/**
	 * True when every value is neither null nor empty.
	 */
	public static boolean areNotEmpty(String... values) {
		for (String value : values) {
			if (value == null || value.length() == 0) {
				return false;
			}
		}
		return true;
	}
}
