// Stand-in for Xuggler's com.xuggle.xuggler.IError: an FFmpeg error number and its text (av_strerror).
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.global.avutil;

public final class IError
{
	private final int _errorNumber;

	private IError( final int $errorNumber )
	{
		_errorNumber = $errorNumber;
	}

	/**
	 * @return the error for a negative FFmpeg return value, or null for a value that is no error.
	 */
	public static IError make( final int $errorNumber )
	{
		return $errorNumber < 0 ? new IError( $errorNumber ) : null;
	}

	public int getErrorNumber()
	{
		return _errorNumber;
	}

	public String getDescription()
	{
		final byte[] text = new byte[256];
		if (avutil.av_strerror( _errorNumber, text, text.length ) < 0) { return "Error number " + _errorNumber + " occurred"; }
		int length = 0;
		while (length < text.length && text[length] != 0) { length++; }
		return new String( text, 0, length, java.nio.charset.StandardCharsets.UTF_8 );
	}
}
