/*
 * Checks that values are present and usable, and filters arrays down to their usable elements. The
 * Validator interface carries shared per-type checks, and the typed isValid overloads pass them to
 * the generic isValid(Validator, vals) loop. An empty or null argument array is always treated as
 * invalid, never as vacuously valid.
 */
package com.obmevan.share.utils.validate;

import com.google.common.collect.Lists;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Generic and reusable validation class.
 */
public class  Validate {
	
	/**
	 * Validator interface so a client can define how
	 * an object is valid.
	 */
	public interface Validator<V> {

		/**
		 * Determines if this value is valid or not.
		 * 
		 * @param value
		 * @return true if valid, false if not
		 */
		public boolean isValid(V value);
		
		/**
		 * Interface fields are implicitly static, so these checks are shared constants; this one
		 * accepts only a non-null TRUE.
		 */
		public final Validator<Boolean> Boolean = new Validator<Boolean>() {
			public final boolean isValid(Boolean value) {
				return (value != null && value) ? true : false;
			}
		};
		public final Validator<String> String = new Validator<String>() {
			public final boolean isValid(String value) {
				return (value != null && !value.isEmpty()) ? true : false;
			}
		};
		public final Validator<File> File = new Validator<File>() {
			public final boolean isValid(File value) {
				return (value != null && value.exists()) ? true : false;
			}
		};
		public final Validator<BufferedImage> BufferedImage = new Validator<BufferedImage>() {
			public final boolean isValid(BufferedImage value) {
				// Both dimensions must be positive, so an image with zero width or height fails.
				return (value != null && value.getWidth() > 0 && value.getHeight() > 0) ? true : false;
			}
		};
		public final Validator<Collection<?>> Collection = new Validator<Collection<?>>() {
			public final boolean isValid(Collection<?> value) {
				return (value != null && value.size() > 0) ? true : false;
			}
		};

	}

	/**
	 * Checks only for null elements; the values themselves are not inspected.
	 */
	public static <V> boolean isValid(V... vals) {
		if( vals == null || vals.length == 0) {
			return false;
		}
		for(V val : vals) {
			if ( val == null ) {
				return false;
			}
		}
		return true;
	}

	public static <V extends File> boolean isValid(V... vals) {
		return isValid(Validator.File, vals);
	}

	public static boolean isValid(BufferedImage... vals) {
		return isValid(Validator.BufferedImage, vals);
	}
	
	public static boolean isValid(String... vals) {
		return isValid(Validator.String, vals);
	}
	
	public static boolean isValid(Collection<?>... vals) {
		return isValid(Validator.Collection, vals);
	}
	
	/**
	 * A single collection argument matches this non-varargs overload before any varargs one.
	 */
	public static <V> boolean isValid(Collection<V> collection) {
		return (collection == null || collection.size() <= 0) ? false : true;
	}
	
	public static <V> List<V> filterValid(V... vals) {
		List<V> validVals = Lists.newArrayList();
		if( vals == null || vals.length == 0) {
			return validVals;
		}
		for(V val : vals) {
			if ( val != null ) {
				validVals.add(val);
			}
		}
		return validVals;
	}
	
	/**
	 * Keeps order and drops null and empty strings, so ("a", null, "", "b") gives [a, b].
	 */
	public static List<String> filterValid(String... vals) {
		List<String> validVals = Lists.newArrayList();
		if( vals == null || vals.length == 0) {
			return validVals;
		}
		for(String val : vals) {
			if ( Validator.String.isValid(val) ) {
				validVals.add(val);
			}
		}
		return validVals;
	}

	public static boolean isValid(boolean... conditions) {
		if( conditions == null || conditions.length <= 0) {
			return false;
		}
		for(boolean condition : conditions) {
			if(!condition) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when there are no arguments at all, as well as when any one is null.
	 */
	public static boolean isNull(Object... objects) {
		if(!isValid(objects)) {
			return true;
		}
		for(Object obj : objects) {
			if(obj == null) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isNotNull(Object... objects) {
		return !isNull(objects);
	}
	
	/**
	 * Only null falls back to the default, so assureValid("", "x") returns "" and
	 * assureValid(null, "x") returns "x".
	 */
	public static <T> T assureValid(T testVal, T defaultVal) {
		return isValid(testVal) ? testVal : defaultVal;
	}
	
	public static boolean isPositive(double... numbers) {
		// The bound is inclusive, so zero counts as positive here.
		return isAboveLowerBound(0.0f, numbers);
	}
	
	public static boolean isAboveLowerBound(double lowerBound, double... numbers) {
		if (numbers == null || numbers.length == 0) {
			return false;
		}
		for(double numb : numbers) {
			// Only values below the bound fail, and NaN compares false, so it passes.
			if(numb < lowerBound) {
				return false;
			}
		}
		return true;
	}
	
	public static <V> boolean isValid(Validator<V> validator, V... vals) {
		// Stops at the first value the validator rejects; a null validator rejects everything.
		if( vals == null || vals.length <= 0 || validator == null) {
			return false;
		}
		for(V val : vals) {
			if (!validator.isValid(val) ) {
				return false;
			}
		}
		return true;
	}

}
