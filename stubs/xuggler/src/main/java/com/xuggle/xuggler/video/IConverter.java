// Stand-in for Xuggler's com.xuggle.xuggler.video.IConverter: converts between BufferedImage and IVideoPicture.
package com.xuggle.xuggler.video;

import java.awt.image.BufferedImage;

import com.xuggle.xuggler.IVideoPicture;

public interface IConverter
{
	/**
	 * A complete picture of the converter's pixel type, the image's size and $timestamp
	 * (microseconds).
	 */
	IVideoPicture toPicture( BufferedImage $image, long $timestamp );

	/**
	 * An image of the converter's image type and the picture's size.
	 */
	BufferedImage toImage( IVideoPicture $picture );

	void delete();
}
