/*
 * Tests ImageUtilities' PNG save and load, both the synchronous form and the form that reports
 * through a callback, and its refusal of null images, empty names, unknown formats and files that
 * do not hold images.
 */
package com.obmevan.cattura_media_commons.vos.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilitiesTest {

	@TempDir
	File dir;

	@Test
	void savesAndLoadsPng() throws Exception {
		final BufferedImage image = ImageUtilities.make(4, 3, BufferedImage.TYPE_INT_RGB, Color.RED);
		// One blue pixel at (1, 2) checks that pixel positions survive the round trip, not just
		// the fill colour.
		image.setRGB(1, 2, Color.BLUE.getRGB());
		final File file = new File(dir, "frame.png");
		assertTrue(ImageUtilities.saveImage(image, file));

		final BufferedImage loaded = ImageUtilities.loadImage(file);
		assertEquals(4, loaded.getWidth());
		assertEquals(3, loaded.getHeight());
		assertEquals(Color.RED.getRGB(), loaded.getRGB(0, 0));
		assertEquals(Color.BLUE.getRGB(), loaded.getRGB(1, 2));

		final CompletableFuture<Boolean> thumb = new CompletableFuture<>();
		// This save reports through a callback on another thread; the future carries the result
		// back and the get waits at most 10 seconds. The trailing 2, 2 yield a 2-pixel-wide
		// thumb.png.
		ImageUtilities.saveImage(image, new ImageUtilities.VO.SaveImage(dir.getPath(), "thumb", "png", 2, 2), (ok, context) -> thumb.complete(ok));
		assertTrue(thumb.get(10, TimeUnit.SECONDS));
		assertEquals(2, ImageUtilities.loadImage(new File(dir, "thumb.png")).getWidth());
	}

	@Test
	void invalidImagesAndPathsAreRefused() throws Exception {
		final BufferedImage image = ImageUtilities.make(2, 2, BufferedImage.TYPE_INT_RGB, Color.GREEN);
		assertFalse(ImageUtilities.saveImage(null, new File(dir, "none.png")));
		// An empty file name is refused.
		assertFalse(ImageUtilities.saveImage(image, new ImageUtilities.VO.SaveImage(dir.getPath(), "", "png")));
		// An extension with no image writer behind it is refused, so false comes back rather than
		// an exception.
		assertFalse(ImageUtilities.saveImage(image, new File(dir, "img.nosuchformat")));
		final File text = new File(dir, "text.png");
		Files.writeString(text.toPath(), "not an image");
		// Text in a file with a .png name loads as null rather than throwing.
		assertNull(ImageUtilities.loadImage(text));
		assertNull(ImageUtilities.loadImage(""));
	}
}
