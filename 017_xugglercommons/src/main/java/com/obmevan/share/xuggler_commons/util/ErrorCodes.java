package com.obmevan.share.xuggler_commons.util;

import com.xuggle.xuggler.IError;

/**
 * Text for the negative error codes that the FFmpeg-based coders and containers return.
 */
public final class ErrorCodes
{
	private ErrorCodes()
	{
	}

	/**
	 * Describes an error code, for example -22 as "Invalid argument". Never null: a code with no
	 * known text, or one that is no error, is described by its number.
	 */
	public static String getStringForError( final int $code )
	{
		final IError error = IError.make( $code );
		return error == null ? "Error number " + $code : error.getDescription();
	}
}
