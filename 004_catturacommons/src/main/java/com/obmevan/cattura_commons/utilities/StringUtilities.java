package com.obmevan.cattura_commons.utilities;

import com.obmevan.share.utils.interfaces.Adapter;
import com.obmevan.share.utils.validate.Validate;

import java.text.Normalizer;
import java.util.List;
import java.util.Random;

public class StringUtilities {
	
	/**
	 * createSafeID turns every character listed here, including whitespace and control characters,
	 * into '-'.
	 */
	private static final String INVALID_CHARACTERS_FOR_ID = "\b\r\f\n\t \\/:&.,'+=#<>{}[]()~$%^*;?@!`|\"";
	
	/**
	 * Checks if either string contains the other
	 * 
	 * @param $l any String to check
	 * @param $r any String to check
	 * @return true if both are valid and either contains the other
	 */
	public static boolean eitherContainsOther(final String $l, final String $r) {
		return Validate.isValid($l) && Validate.isValid($r) && ($l.contains($r) || $r.contains($l));
	}
	
	public static String createSafeID(String $string) {
		if($string == null) 
			return null;
		
		// -- replace invalid characters
		for(final char c : INVALID_CHARACTERS_FOR_ID.toCharArray()) {
			$string = $string.replace(String.valueOf(c), "-");
		}
		
		// -- make sure the first character is not '-'
		while($string.startsWith("-") && $string.length() > 1) {
			$string = $string.substring(1);
		}
		
		// -- remove non-latin characters
		return Normalizer.normalize($string, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
	}
	
	public static <V> String intersperse(final String $open, final String $close, final String $deliminator, final Adapter.Diff<V, String> $adapter, final List<V> $vals) {
		final StringBuilder stringBuilder = new StringBuilder($open);
		
		// The delimiter goes only between values, so an empty list yields just $open followed by
		// $close.
		boolean doneFirst = false;
		for(final V val : $vals) {
			if(!doneFirst) doneFirst = true;
			else stringBuilder.append($deliminator);
			stringBuilder.append($adapter.adapt(val));
		}
		stringBuilder.append($close);
		
		return stringBuilder.toString();
	}
	
	public static String createRandomString(final int $length) {
		return StringUtilities.createRandomString($length, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
	}
	
	public static String createRandomString(final int $length, final String $allowedCharacters) {
		final StringBuilder builder = new StringBuilder();
		final Random random = new Random();
		// A zero or negative length gives "", while an empty $allowedCharacters makes nextInt
		// throw for any positive length.
		for(int i = 0; i < $length; i++)
			builder.append($allowedCharacters.charAt(random.nextInt($allowedCharacters.length())));
		return builder.toString();
	}
	
}
