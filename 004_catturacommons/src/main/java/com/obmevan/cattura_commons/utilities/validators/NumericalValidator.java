/*
 * Static checks and clamps for numbers: it compares int arrays with each other or with a lower
 * bound, clamps int, float and double values into bounds, and divides values by ten until they are
 * at most 1. The methods share no state.
 */
package com.obmevan.cattura_commons.utilities.validators;

/**
 * A minimal class to validate input numbers as per some expectation
 */
public class NumericalValidator {

	/**
	 * Treats the arguments as two halves compared index by index: (1, 2, 1, 2) is true, (1, 2, 2,
	 * 1) is false, and null, empty or odd-length input is false.
	 */
	public static boolean isEqual(int... $ints) {

		int halfOfLength;

		if ($ints == null || $ints.length == 0 || $ints.length % 2 != 0) {
			return false;
		}

		halfOfLength = $ints.length / 2;

		for (int i = 0; i < halfOfLength; i++) {
			if ($ints[i] != $ints[i + halfOfLength]) {
				return false;
			}
		}
		return true;
	}

	public static boolean isPositive(int... $ints) {
		// Inclusive at zero: isPositive(0, 3) is true, while isPositive(-1) is false.
		return isAboveLowerBound(0, $ints);
	}

	/**
	 * The bound is inclusive; null or empty input returns false rather than passing vacuously.
	 */
	public static boolean isAboveLowerBound(int $lowerBound, int... $ints) {

		if ($ints == null || $ints.length == 0) {
			return false;
		}

		for (int anInt : $ints) {
			if (anInt < $lowerBound) {
				return false;
			}
		}
		return true;
	}

	public static boolean isWithinRange(int $input, int $lowerBound, int $upperBound) {
		return $input >= $lowerBound && $input <= $upperBound;
	}

	public static int returnWithinLowerBound(int $input, int $lowerBound) {
		return $input < $lowerBound ? $lowerBound : $input;
	}

	public static double returnWithinLowerBound(double $input, double $lowerBound) {
		return $input < $lowerBound ? $lowerBound : $input;
	}

	public static float returnWithinLowerBound(float $input, float $lowerBound) {
		return $input < $lowerBound ? $lowerBound : $input;
	}

	public static int returnWithinUpperBound(int $input, int $upperBound) {
		return $input > $upperBound ? $upperBound : $input;
	}

	/**
	 * Clamps into the bounds: (15, 0, 10) gives 10 and (-3, 0, 10) gives 0.
	 */
	public static int returnWithinRange(int $input, int $lowerBound, int $upperBound) {
		return $input < $lowerBound ? $lowerBound : $input > $upperBound ? $upperBound : $input;
	}

	public static float returnWithinRange(float $input, float $lowerBound, float $upperBound) {
		return $input < $lowerBound ? $lowerBound : $input > $upperBound ? $upperBound : $input;
	}

	public static double returnWithinRange(double $input, double $lowerBound, double $upperBound) {
		return $input < $lowerBound ? $lowerBound : $input > $upperBound ? $upperBound : $input;
	}

	/**
	 * Returns:
	 * <br> input value if it is within specified range
	 * <br> if is outside range: (a) lowerBound: if $defaultToLowerBound = true, OR (b) upperBound if $defaultToLowerBound = false
	 */
	public static int returnWithinRange(int $input, int $lowerBound, int $upperBound, boolean $defaultToLowerBound) {
		// Unlike the clamping overloads, this ignores which side was crossed: (-5, 0, 10, false)
		// gives 10.
		return isWithinRange($input, $lowerBound, $upperBound) ? $input : ($defaultToLowerBound ? $lowerBound : $upperBound);
	}

	/**
	 * Recursively transform to decimal
	 */
	public static double assureDecimal(int $input) {
		// Only exactly 100 maps straight to 1; any other int is divided by 10 and handed to the
		// double overload, so 250 becomes 25.0, then 2.5, then 0.25, and 5 gives 0.5.
		return $input == 100 ? 1 : assureDecimal($input / 10d);
	}

	/**
	 * Recursively transform to decimal
	 */
	public static double assureDecimal(double $input) {
		// Values at or below 1, including zero and negatives, are returned unchanged; larger
		// values are divided by 10 until they are not, so 42.0 gives 0.42.
		return $input <= 1 ? $input : assureDecimal($input / 10d);
	}
}
