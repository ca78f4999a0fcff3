/*
 * Checks that a negative FFmpeg code gets the library's text, while zero, which is no error, is
 * described by its number.
 */
package com.obmevan.share.xuggler_commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ErrorCodesTest
{
	@Test
	void negativeCodesAreDescribedByFFmpegAndOthersByTheirNumber()
	{
		assertEquals( "Invalid argument", ErrorCodes.getStringForError( -22 ) );
		assertEquals( "Error number 0", ErrorCodes.getStringForError( 0 ) );
	}
}
