package com.miberen.mapapp.util;

/**
 * Collection of utility functions for math tasks commonly needed.
 */
public class MathUtils {

	/**
	 * Get the 2-base log for the value.
	 *
	 * @param value defined value.
	 * @return the log2 result.
	 */
	public static final double log2(double value) {
		// log2(8) is 3. Zero gives -Infinity and negatives give NaN.
		return Math.log(value) / Math.log(2f);
	}

	/**
	 * Floor the given value the a matching lower multiple of {@code n}.
	 *
	 * @param value value to floor.
	 * @param n     the divisor.
	 * @return the floored result.
	 */
	public static double floorToMultiple(double value, double n) {
		if (value % n == 0) {
			return value;
		}

		// The int cast limits the quotient to int range. floorToMultiple(-7, 5) is floor(-1.4) * 5
		// = -10.
		return ((int) Math.floor(value / n)) * n;
	}

	/**
	 * Round to a fixed number of decimals.
	 *
	 * @param val      value to round.
	 * @param decimals the number of decimals.
	 * @return the rounded result.
	 */
	public static double roundToDecimals(double val, int decimals) {
		double p = Math.pow(10, decimals);
		// roundToDecimals(1.2345, 2) rounds 123.45 to 123, giving 1.23.
		return Math.round(val * p) / p;
	}

	/**
	 * Calculates modulo-arithmetic function modulo(i,n)=i  mod  n that
	 * yields a non-negative answer [0..n-1)] for any integer i.
	 *
	 * @param i the dividend.
	 * @param n the modulus.
	 * @return modulo value
	 */
	public static final int modulo(long i, int n) {
		// Negative i adds n until it is non-negative, e.g. -7 mod 5 gives 3. The loop runs |i|/n
		// times.
		if (i > 0) return (int) (i % n);
		while (i < 0) i = i + n;
		return (int) i;
	}

	public static long max(long a, long b) {
		return a > b ? a : b;
	}

	/**
	 * Ceil the value to the next multiple of the given value.
	 *
	 * @param value value to ceil.
	 * @param n     the value fraction
	 * @return the result.
	 */
	public static double ceilToMultiple(double value, double n) {
		if (value % n == 0) {
			return value;
		}

		// ceilToMultiple(7, 5) is 2 * 5 = 10.
		return (((int) Math.ceil(value / n)) * n);
	}

	/**
	 * Get the closest floor order of 10 for the given value.
	 *
	 * @param value value to check.
	 * @return the floored exponent.
	 */
	public static int floorLog10(double value) {
		if (value == 0) {
			return 0;
		}
		// 0.05 gives -2 and 250 gives 2.
		long l = (long) (Math.floor(Math.log10(Math.abs(value))));
		return (int) l;
	}

	/**
	 * Check whether the two values have opposite signs, zero counting as positive.
	 *
	 * @param a first value.
	 * @param b second value.
	 * @return true if the signs differ.
	 */
	public static boolean hasOppositeSign(double a, double b) {
		// -0.0 counts as non-negative, since -0.0 < 0 is false.
		return (a < 0 && b >= 0) || (b < 0 && a >= 0);
	}
}
