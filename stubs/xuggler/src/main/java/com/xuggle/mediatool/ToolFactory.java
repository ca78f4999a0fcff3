// Stand-in for Xuggler's com.xuggle.mediatool.ToolFactory: makes the media writer and reader.
package com.xuggle.mediatool;

public final class ToolFactory
{
	private ToolFactory()
	{
	}

	/**
	 * A writer whose container format is guessed from the url's extension.
	 */
	public static IMediaWriter makeWriter( final String $url )
	{
		return new MediaWriter( $url );
	}

	public static IMediaReader makeReader( final String $url )
	{
		return new MediaReader( $url );
	}

	/**
	 * Nothing to tune in this replacement.
	 */
	public static void setTurboCharged( final boolean $turbo )
	{
	}
}
