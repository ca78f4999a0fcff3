package com.obmevan.share.xuggler_commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ErrorCodesTest
{
	@Test
	void negativeCodesAreDescribedByFFmpegAndOthersByTheirNumber()
	{
		assertEquals( "Invalid argument", ErrorCodes.getStringForError( -22 ) );
		assertEquals( "Option not found", ErrorCodes.getStringForError( org.bytedeco.ffmpeg.global.avutil.AVERROR_OPTION_NOT_FOUND ) );
		assertEquals( "Error number 0", ErrorCodes.getStringForError( 0 ) );
	}
}
