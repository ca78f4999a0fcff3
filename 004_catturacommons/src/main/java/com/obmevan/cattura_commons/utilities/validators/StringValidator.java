package com.obmevan.cattura_commons.utilities.validators;

import com.obmevan.share.utils.validate.Validate;

/**
 * A minimal class to validate input strings as per some expectation
 */
public class StringValidator {

	/**
	 * Both checks must pass, and the pairwise comparison ignores case.
	 */
	public static boolean isValidAndEqual(String... $strings) {
		return Validate.isValid($strings) && isEqual($strings);
	}

	/**
	 * Checks if $source matches with at least one $targets
	 */
	public static boolean isWithin(final String $source, final String... $targets) {

		if ($targets == null || $targets.length == 0) {
			return false;
		}

		for (final String target : $targets) {
			// $source must not be null. A null target simply does not match.
			if ($source.equalsIgnoreCase(target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pairs the first half with the second half ignoring case: ("a","B","A","b") is true. Elements
	 * in the first half must not be null.
	 */
	public static boolean isEqual(String... $strings) {

		int halfOfLength;

		if ($strings == null || $strings.length == 0 || $strings.length % 2 != 0) {
			return false;
		}

		halfOfLength = $strings.length / 2;

		for (int i = 0; i < halfOfLength; i++) {
			if (!$strings[i].equalsIgnoreCase($strings[i + halfOfLength])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Equivalent to <i>isValid</i> check, but shorter and cleaner
	 */
	public static String sanitize(String $string, String $defaultString) {
		return Validate.isValid($string) ? $string : $defaultString;
	}
}
