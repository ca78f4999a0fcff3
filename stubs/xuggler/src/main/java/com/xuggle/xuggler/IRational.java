// Stand-in for Xuggler's com.xuggle.xuggler.IRational: a fraction used as a time base.
package com.xuggle.xuggler;

import java.math.BigInteger;
import java.math.RoundingMode;
import java.math.BigDecimal;

public final class IRational
{
	private final int _numerator;
	private final int _denominator;

	private IRational( final int $numerator, final int $denominator )
	{
		_numerator = $numerator;
		_denominator = $denominator;
	}

	public static IRational make( final int $numerator, final int $denominator )
	{
		return new IRational( $numerator, $denominator );
	}

	public int getNumerator()
	{
		return _numerator;
	}

	public int getDenominator()
	{
		return _denominator;
	}

	/**
	 * Converts a value counted in $origBase into this base, rounding to the nearest; NO_PTS stays
	 * NO_PTS.
	 */
	public long rescale( final long $origValue, final IRational $origBase )
	{
		if ($origValue == Global.NO_PTS) { return Global.NO_PTS; }
		final BigInteger numerator = BigInteger.valueOf( $origValue ).multiply( BigInteger.valueOf( $origBase._numerator ) )
			.multiply( BigInteger.valueOf( _denominator ) );
		final BigInteger denominator = BigInteger.valueOf( $origBase._denominator ).multiply( BigInteger.valueOf( _numerator ) );
		return new BigDecimal( numerator ).divide( new BigDecimal( denominator ), 0, RoundingMode.HALF_UP ).longValue();
	}

	@Override
	public String toString()
	{
		return _numerator + "/" + _denominator;
	}
}
