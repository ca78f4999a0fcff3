// Stand-in for Xuggler's com.xuggle.xuggler.IConfigurable: something that takes FFmpeg options by name.
package com.xuggle.xuggler;

public interface IConfigurable
{
	/**
	 * @return a negative FFmpeg error when the option is rejected, otherwise >= 0.
	 */
	int setProperty( String $name, String $value );
}
