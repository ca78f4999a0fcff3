package com.obmevan.cattura_media_commons.vos.image;

import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.io.LoggingUtils;
import com.obmevan.share.utils.validate.Validate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.GrayFilter;

import jodd.io.FileNameUtil;

import org.im4java.core.ConvertCmd;
import org.im4java.core.IMOperation;
import org.im4java.core.Info;
import org.im4java.core.InfoException;

/**
 * <p>Purpose: All sorts of image magic goes on in this class.</p>
 * <p>Description:
 * Compare - Comparison methods which compare/contrast different aspects of two different images.
 * VO - Value objects for saving images.</p>
 */
public class ImageUtilities
{
  /** Constant <code>EXECUTOR</code> */
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
  /** Constant <code>NAME="ImageUtilities.class.getSimpleName()"</code> */
  public final static String NAME = ImageUtilities.class.getSimpleName();
  /** Constant <code>LOGGER</code> */
  public final static Logger LOGGER = Logger.getLogger(NAME);


  /**
   * Draws the given text centered on the image.
   *
   * @param $image a {@link java.awt.image.BufferedImage} object.
   * @param $font a {@link java.awt.Font} object.
   * @param $color a {@link java.awt.Color} object.
   * @param $text a {@link java.lang.String} object.
   */
  public static void drawTextToCenterOfImage(BufferedImage $image, Font $font, Color $color, String $text)
  {
    Graphics2D g = (Graphics2D) $image.getGraphics();
    drawTextToCenter(g, $image.getWidth(), $image.getHeight(), $font, $color, $text);
  }

  /**
   * <p>drawTextToCenter.</p>
   *
   * @param $g a {@link java.awt.Graphics2D} object.
   * @param $w a int.
   * @param $h a int.
   * @param $font a {@link java.awt.Font} object.
   * @param $color a {@link java.awt.Color} object.
   * @param $text a {@link java.lang.String} object.
   */
  public static void drawTextToCenter(Graphics2D $g, int $w, int $h, Font $font, Color $color, String $text)
  {
    $g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    $g.setFont($font);
    $g.setColor($color);
    FontMetrics fontMetrics = $g.getFontMetrics();
    int textW = fontMetrics.stringWidth($text);
    // x centers the measured string width. y is the baseline, so the glyphs sit above the vertical
    // middle.
    $g.drawString($text, ($w-textW)/2, ($h/2));
    // Disposes the Graphics that was passed in, so callers must not draw with it afterwards.
    $g.dispose();
  }

  /**
   * <p>make.</p>
   *
   * @param $width a int.
   * @param $height a int.
   * @param $imageType a int.
   * @param $color a {@link java.awt.Color} object.
   * @return a {@link java.awt.image.BufferedImage} object.
   */
  public static BufferedImage make(int $width, int $height, int $imageType, Color $color)
  {
    // $imageType is one of the BufferedImage TYPE_ constants. The whole area is filled with
    // $color.
    BufferedImage image = new BufferedImage($width, $height, $imageType);
    Graphics2D graphics = image.createGraphics();
    graphics.setPaint($color);
    graphics.fillRect ( 0, 0, $width, $height);
    graphics.dispose();
    return image;
  }

  /**
   * <p>compose.</p>
   *
   * @param $image a {@link java.awt.image.BufferedImage} object.
   * @param $overlay a {@link java.awt.image.BufferedImage} object.
   * @return a {@link java.awt.image.BufferedImage} object.
   */
  public static BufferedImage compose(BufferedImage $image, BufferedImage $overlay)
  {
    int w = Math.max($image.getWidth(), $overlay.getWidth());
    int h = Math.max($image.getHeight(), $overlay.getHeight());
    // The canvas is as large as the larger of the two images and takes the base image's type, or
    // int ARGB when that type is custom. Any area covered by neither image keeps the new image's
    // initial pixels.
    BufferedImage combined = new BufferedImage(w, h, $image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : $image.getType());
    Graphics g = combined.getGraphics();
    g.drawImage($image, 0, 0, null);
    // Drawn second, so the overlay covers the base image from the top-left corner.
    g.drawImage($overlay, 0, 0, null);
    g.dispose();
    return combined;
  }

  /**
   * <p>composeInto.</p>
   *
   * @param $image a {@link java.awt.image.BufferedImage} object.
   * @param $overlay a {@link java.awt.image.BufferedImage} object.
   */
  public static void composeInto(BufferedImage $image, BufferedImage $overlay)
  {
    composeInto($image, $overlay, 0, 0);
  }

  /**
   * <p>composeInto.</p>
   *
   * @param $image a {@link java.awt.image.BufferedImage} object.
   * @param $overlay a {@link java.awt.image.BufferedImage} object.
   * @param $x a int.
   * @param $y a int.
   */
  public static void composeInto(BufferedImage $image, BufferedImage $overlay, int $x, int $y)
  {
    Graphics g = $image.getGraphics();
    g.drawImage($overlay, $x, $y, null);
    g.dispose();
  }

  /**
   * Simple util method that reads back the buffered data into an image.
   *
   * @param $imageData an array of byte.
   * @return a {@link java.awt.image.BufferedImage} object.
   */
  public static BufferedImage createImageFromBytes(byte[] $imageData)
  {
    ByteArrayInputStream bais = new ByteArrayInputStream($imageData);
    try
    {
      // ImageIO returns null, not an exception, when no reader recognizes the bytes.
      return ImageIO.read(bais);
    }
    catch (IOException e)
    {
      // IOException is rethrown unchecked so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  /**
   * <p>createImageFromInts.</p>
   *
   * @param $imageData an array of int.
   * @param $w a int.
   * @param $h a int.
   * @param $imgFmt a int.
   * @param $bg a {@link java.awt.Color} object.
   * @return a {@link java.awt.image.BufferedImage} object.
   */
  public static BufferedImage createImageFromInts(int[] $imageData, int $w, int $h, int $imgFmt, Color $bg)
  {
    BufferedImage bi = make($w, $h, $imgFmt, $bg);
    // $imageData must be in the raster's transfer layout (one int per pixel for int RGB types) and
    // hold at least $w * $h elements. It overwrites the whole area.
    bi.getRaster().setDataElements(0, 0, $w, $h, $imageData);
    return bi;
  }

  /**
   * <p>convertToStandardCatturaImageType.</p>
   *
   * @param $imageNameWithPath a {@link java.lang.String} object.
   * @param $hexBasedBackgroundColor a {@link java.lang.String} object.
   * @return a boolean.
   */
  public static boolean convertToStandardCatturaImageType(String $imageNameWithPath, String $hexBasedBackgroundColor)
  {
    // The source and destination are the same path, so the file is overwritten in place.
    return convertToStandardCatturaImageType($imageNameWithPath, $imageNameWithPath, $hexBasedBackgroundColor);
  }

  /**
   * <p>convertToStandardCatturaImageType.</p>
   *
   * @param $imageNameWithPath a {@link java.lang.String} object.
   * @param $destinationImagePath a {@link java.lang.String} object.
   * @param $hexBasedBackgroundColor a {@link java.lang.String} object.
   * @return a boolean.
   */
  public static boolean convertToStandardCatturaImageType(String $imageNameWithPath, String $destinationImagePath, String $hexBasedBackgroundColor)
  {
    try
    {
      // Upper-casing first makes "0x" input arrive as "0X", so both prefixes are rebuilt as a
      // lower-case "0x" before a hex body in upper case. Example: "#ff8800" becomes "0xFF8800". A
      // null color throws here, and the catch below turns that into false.
      $hexBasedBackgroundColor = $hexBasedBackgroundColor.toUpperCase();
      if ($hexBasedBackgroundColor.startsWith("#")) $hexBasedBackgroundColor = "0x" + $hexBasedBackgroundColor.substring(1);
      else if ($hexBasedBackgroundColor.startsWith("0X")) $hexBasedBackgroundColor = "0x" + $hexBasedBackgroundColor.substring(2);

      IMOperation op = new IMOperation();
      op.addImage($imageNameWithPath);
      op.quality(100.0);
      op.set("background", $hexBasedBackgroundColor);
      // Flattens onto the background before alpha is turned off, so transparent areas take the
      // background color instead of whatever the hidden color channels hold.
      op.flatten();
      op.alpha("off");
      op.type("TrueColor");
      op.colorspace("RGB");
      // PNG color type 2 is truecolor RGB with no alpha channel.
      op.define("png:color-type=2");
      op.addImage($destinationImagePath);
      ConvertCmd cmd = new ConvertCmd();
      // Runs the external ImageMagick convert command. Any failure, including a missing
      // executable, ends in the catch below and returns false.
      cmd.run(op);
      return true;
    }
    catch (Exception $ex)
    {
      LoggingUtils.printStackTrace(LOGGER, $ex);
    }
    return false;
  }

  /**
   * Uses ImageMagick to get the size of the file if it is a supported type.
   * Types are files like PNG, PSD, JPG, etc.  See the documentation.
   *
   * @param $image a {@link java.io.File} object.
   * @return a {@link java.awt.Dimension} object.
   */
  public static Dimension getImageSize(File $image)
  {
    try
    {
      // Reads the size through ImageMagick, not ImageIO. Any failure to read the file gives null.
      Info imageInfo = new Info($image.getAbsolutePath(), true);
      return new Dimension(imageInfo.getImageWidth(), imageInfo.getImageHeight());
    }
    catch (InfoException ex)
    {
      LoggingUtils.printStackTrace(LOGGER, ex);
    }
    return null;
  }

  /**
   * Enum Difference Ternary
   */
  public enum DIFF_TERNARY
  {
    /** Constant <code>YES</code> */
    YES, /** Constant <code>NO</code> */
    NO, /** Constant <code>MAYBE</code> */
    /**
     * MAYBE is returned when both images have equal bounds, so the callers go on to compare
     * pixels.
     */
    MAYBE
  }

  /**
   * <p>saveImage.</p>
   *
   * @param $bufferedImage a {@link java.awt.image.BufferedImage} object.
   * @param $directory a {@link java.lang.String} object.
   * @param $filename a {@link java.lang.String} object.
   * @param $imageExtension a {@link java.lang.String} object.
   * @param $callback a {@link com.obmevan.share.utils.interfaces.Callback} object.
   */
  public static void saveImage(final BufferedImage $bufferedImage, String $directory, String $filename, String $imageExtension, final Callback<Boolean> $callback)
  {
    saveImage($bufferedImage, new VO.SaveImage($directory, $filename, $imageExtension), $callback);
  }

  /**
   * <p>saveImage.</p>
   *
   * @param $bufferedImage a {@link java.awt.image.BufferedImage} object.
   * @param $file a {@link java.io.File} object.
   * @param $callback a {@link com.obmevan.share.utils.interfaces.Callback} object.
   */
  public static void saveImage(final BufferedImage $bufferedImage, File $file, final Callback<Boolean> $callback)
  {
    saveImage($bufferedImage, new VO.SaveImage($file), $callback);
  }

  /**
   * <p>saveImage.</p>
   *
   * @param $bufferedImage a {@link java.awt.image.BufferedImage} object.
   * @param $saveImageVO a {link: VO.SaveImage} object.
   * @param $callback a {@link com.obmevan.share.utils.interfaces.Callback} object.
   */
  public static void saveImage(final BufferedImage $bufferedImage, final VO.SaveImage $saveImageVO, final Callback<Boolean> $callback)
  {
    // With no callback the save runs on the calling thread and its result is thrown away.
    if ($callback == null)
    {
      saveImage($bufferedImage, $saveImageVO);
      return;
    }

    EXECUTOR.execute(new Runnable()
    {
      @Override
      public void run()
      {
        // The callback runs on a pool thread, not on the caller's thread. It gets false for
        // invalid input or a failed write.
        $callback.on(saveImage($bufferedImage, $saveImageVO));
      }
    });
  }

  /**
   * <p>saveImage.</p>
   *
   * @param $bufferedImage a {@link java.awt.image.BufferedImage} object.
   * @param $directory a {@link java.lang.String} object.
   * @param $filename a {@link java.lang.String} object.
   * @param $imageExtension a {@link java.lang.String} object.
   * @return a boolean.
   */
  public static boolean saveImage(BufferedImage $bufferedImage, String $directory, String $filename, String $imageExtension)
  {
    return saveImage($bufferedImage, new VO.SaveImage($directory, $filename, $imageExtension));
  }

  /**
   * <p>saveImage.</p>
   *
   * @param $bufferedImage a {@link java.awt.image.BufferedImage} object.
   * @param $file a {@link java.io.File} object.
   * @return a boolean.
   */
  public static boolean saveImage(BufferedImage $bufferedImage, File $file)
  {
    return saveImage($bufferedImage, new VO.SaveImage($file));
  }

  /**
   * <p>saveImage.</p>
   *
   * @param $bufferedImage a {@link java.awt.image.BufferedImage} object.
   * @param $saveImageVO a {@link com.obmevan.cattura_media_commons.vos.image.ImageUtilities.VO.SaveImage} object.
   * @return a boolean.
   */
  public static boolean saveImage(BufferedImage $bufferedImage, VO.SaveImage $saveImageVO)
  {
    // Rejects a null image, a null VO, or a VO whose path did not validate.
    if ($bufferedImage == null || $saveImageVO == null || !$saveImageVO.willSaveImage())
    {
      LOGGER.warning("Won't save b/c image BufferedImage is null or save image path is invalid.");
      return false;
    }
    try
    {
      // -1 or any lower value keeps the image's own size. Zero is passed on, and getScaledInstance
      // rejects it with IllegalArgumentException, which the catch turns into false.
      int width = $saveImageVO.getPreferredWidth() > -1 ? $saveImageVO.getPreferredWidth() : $bufferedImage.getWidth();
      int height = $saveImageVO.getPreferredHeight() > -1 ? $saveImageVO.getPreferredHeight() : $bufferedImage.getHeight();
      // Always re-renders through scaleBufferedImage, so the file is written from an int RGB copy
      // with no alpha. ImageIO.write returns false when no writer matches the extension.
      if (!ImageIO.write(scaleBufferedImage($bufferedImage, width, height), $saveImageVO.getExtension(), $saveImageVO.asFile()))
      {
        return false;
      }
    }
    catch (Exception $exception)
    {
      LOGGER.warning("Error writing intermediary images to: " + $saveImageVO.getDirectory());
      return false;
    }
    // Success is finally judged by whether the file exists after the write.
    return $saveImageVO.asFile().exists();
  }

  /** Packs each data buffer element of the image as a blue, green, red byte triple. */
  public static byte[] toBGR(BufferedImage $image)
  {
    int width = $image.getWidth();
    int height = $image.getHeight();
    byte[] buffer = new byte[3 * width * height];
    // getData returns a copy of the whole raster, so the image is only read here.
    DataBuffer dataBuffer = $image.getData().getDataBuffer();

    for (int y = 0; y < height; y++)
    {
      for (int x = 0; x < width; x++)
      {
        // Expects one packed int element per pixel, in row order. The lowest byte comes first.
        // Example: 0x00FF8040 in an int RGB image becomes 0x40, 0x80, 0xFF.
        int rgb = dataBuffer.getElem(y * width + x);
        int offset = 3 * (y * width + x);
        buffer[offset + 0] = (byte)(rgb & 0xff);
        buffer[offset + 1] = (byte)((rgb >> 8) & 0xff);
        buffer[offset + 2] = (byte)((rgb >> 16) & 0xff);
      }
    }
    return buffer;
  }

  /**
   * <p>getPixels.</p>
   *
   * @param $image a {@link java.awt.image.BufferedImage} object.
   * @return an array of int.
   */
  public static int[] getPixels(BufferedImage $image)
  {
    // Returns the image's own backing array, not a copy, so writes to it change the image. Images
    // not backed by a DataBufferInt throw ClassCastException here.
    return ((DataBufferInt) $image.getRaster().getDataBuffer()).getData();
  }

  /**
   * <p>getPixels.</p>
   *
   * @param $image a {@link java.awt.image.BufferedImage} object.
   * @param $x a int.
   * @param $y a int.
   * @param $width a int.
   * @param $height a int.
   * @return an array of int.
   */
  public static int[] getPixels(BufferedImage $image, int $x, int $y, int $width, int $height)
  {
    // Returns default ARGB values for the region, one row of $width ints after another.
    return $image.getRGB($x, $y, $width, $height, null, 0, $width);
  }

  /**
   * Loads an image using the ImageIO.  Checks for null.
   * Returns the loaded image file, or null.
   *
   * @param $imageFile a {@link java.io.File} object.
   * @return a {@link java.awt.image.BufferedImage} object.
   */
  public static BufferedImage loadImage(File $imageFile)
  {
    return loadImage($imageFile.getPath());
  }

  /**
   * <p>loadImage.</p>
   *
   * @param $imageFilePath a {@link java.lang.String} object.
   * @return a {@link java.awt.image.BufferedImage} object.
   */
  public static BufferedImage loadImage(String $imageFilePath)
  {
    // Returns null for paths Validate rejects, for unreadable files and for unsupported formats.
    // It never throws for these cases.
    if (!Validate.isValid($imageFilePath)) return null;
    try
    {
      BufferedImage bufferedImage = ImageIO.read(new File($imageFilePath));
      if (bufferedImage != null) return bufferedImage;
      System.out.println("Unable to read image file :" + $imageFilePath + " because the BufferedImage is null.");
    }
    catch (Exception $ignore)
    {
      System.out.println("Is unable to read image file :" + $imageFilePath + ".");
    }
    return null;
  }

  /**
   * <p>returnDeepCopy.</p>
   *
   * @param $bufferedImage a {@link java.awt.image.BufferedImage} object.
   * @return a {@link java.awt.image.BufferedImage} object.
   */
  public static BufferedImage returnDeepCopy(BufferedImage $bufferedImage)
  {
    // copyData(null) makes a new raster, so the copy shares no pixel storage with the source.
    // Image properties are not carried over.
    return new BufferedImage($bufferedImage.getColorModel(), $bufferedImage.copyData(null), $bufferedImage.isAlphaPremultiplied(), null);
  }

  /**
   * <p>evenScaledRectangleWithinBoundary.</p>
   *
   * @param $width a int.
   * @param $height a int.
   * @param $boundaryWidth a int.
   * @param $boundaryHeight a int.
   * @return a {@link java.awt.Rectangle} object.
   */
  public static Rectangle evenScaledRectangleWithinBoundary(int $width, int $height, int $boundaryWidth, int $boundaryHeight) {
    return evenScaledRectangleWithinBoundary(new Rectangle($width, $height), $boundaryWidth, $boundaryHeight);
  }
  /**
   * <p>evenScaledRectangleWithinBoundary.</p>
   *
   * @param $x a int.
   * @param $y a int.
   * @param $width a int.
   * @param $height a int.
   * @param $boundaryWidth a int.
   * @param $boundaryHeight a int.
   * @return a {@link java.awt.Rectangle} object.
   */
  public static Rectangle evenScaledRectangleWithinBoundary(int $x, int $y, int $width, int $height, int $boundaryWidth, int $boundaryHeight) {
    return evenScaledRectangleWithinBoundary(new Rectangle($x, $y, $width, $height), $boundaryWidth, $boundaryHeight);
  }
  /**
   * Scales the rectangle into the boundary, then rounds its size down to even values
   * and moves its location onto even coordinates.
   *
   * <p>evenScaledRectangleWithinBoundary.</p>
   *
   * @param $rect a {@link java.awt.Rectangle} object.
   * @param $boundaryWidth a int.
   * @param $boundaryHeight a int.
   * @return a {@link java.awt.Rectangle} object.
   */
  public static Rectangle evenScaledRectangleWithinBoundary(Rectangle $rect, int $boundaryWidth, int $boundaryHeight)
  {
    // Works on the Rectangle the scaling returns, which is the caller's own Rectangle when the
    // Rectangle overload is used, so the caller's object is changed.
    Rectangle rect = scaleRectangleWithinBoundary($rect, $boundaryWidth, $boundaryHeight);
    int width = rect.width;
    // Odd sizes shrink by one pixel. Example: 151x101 becomes 150x100. Sizes are never rounded up,
    // so the rectangle stays inside the boundary.
    if (width % 2 != 0) --width;
    int height = rect.height;
    if (height % 2 != 0) --height;

    rect.setSize(width, height);

    // After scaleRectangleWithinBoundary, x and y are never negative. An odd coordinate moves down
    // by one, which keeps the even-width rectangle inside the boundary.
    int x = rect.x < 0 ? 0 : rect.x;
    if (x % 2 != 0)
    {
      if (x-1 >= 0) --x;
      else
      {
        if (x+1 > x+width) throw new RuntimeException("Cannot size rectangle x into boundary!");
        ++x;
      }
    }

    int y = rect.y < 0 ? 0 : rect.y;
    if (y % 2 != 0)
    {
      if (y-1 >= 0) --y;
      else
      {
        if (y+1 > y+height) throw new RuntimeException("Cannot size rectangle y into boundary!");
        ++y;
      }
    }

    rect.setLocation(x, y);
    return rect;
  }

  /**
   * <p>scaleRectangleWithinBoundary.</p>
   *
   * @param $width a int.
   * @param $height a int.
   * @param $boundaryWidth a int.
   * @param $boundaryHeight a int.
   * @return a {@link java.awt.Rectangle} object.
   */
  public static Rectangle scaleRectangleWithinBoundary(int $width, int $height, int $boundaryWidth, int $boundaryHeight)
  {
    return scaleRectangleWithinBoundary(new Rectangle($width, $height), $boundaryWidth, $boundaryHeight);
  }
  /**
   * Fits the rectangle into the boundary, moving it if it fits in size, or scaling it down
   * with its aspect ratio kept and centering it otherwise.
   *
   * <p>scaleRectangleWithinBoundary.</p>
   *
   * @param $rect a {@link java.awt.Rectangle} object.
   * @param $boundaryWidth a int.
   * @param $boundaryHeight a int.
   * @return a {@link java.awt.Rectangle} object.
   */
  public static Rectangle scaleRectangleWithinBoundary(Rectangle $rect, int $boundaryWidth, int $boundaryHeight)
  {
    // Changes the given Rectangle in place and returns that same object. Negative coordinates are
    // clamped to 0 first.
    if ($rect.x < 0) $rect.x = 0;
    if ($rect.y < 0) $rect.y = 0;

    // A negative value is the number of pixels the rectangle runs past the right or bottom edge.
    // When the size fits, the moves below bring x or y back by exactly that amount, so they never
    // go below 0.
    int rightRectDiff  = $boundaryWidth - ($rect.x + $rect.width);
    int bottomRectDiff = $boundaryHeight - ($rect.y + $rect.height);
    // Returned unchanged when it already lies fully inside the boundary.
    if (rightRectDiff >= 0 && bottomRectDiff >= 0) return $rect;

    // the rectangle is too big: scale it down keeping its ratio intact.
    if ($rect.width > $boundaryWidth || $rect.height > $boundaryHeight)
    {
      // The aspect ratio is taken before either side changes. Example: 400x300 in a 200x200
      // boundary gives a width ratio of 2 and a height ratio of 1.5, so the width becomes 200,
      // the height becomes floor(200/1.333) = 150, and y = (200-150)/2 = 25.
      double imageRatio = (double) $rect.width/$rect.height;
      // The side that overshoots by the larger proportion is pinned to the boundary. On a tie the
      // height is pinned.
      if ((double) $rect.width/$boundaryWidth > (double) $rect.height/$boundaryHeight) {
        $rect.width = $boundaryWidth;
        $rect.height = (int) Math.floor($boundaryWidth/imageRatio);
        // center vertically.
        $rect.x = 0;
        $rect.y = ($boundaryHeight - $rect.height)/2;
      } else {
        $rect.width = (int) Math.floor($boundaryHeight*imageRatio);
        $rect.height = $boundaryHeight;
        // center horizontally.
        $rect.x = ($boundaryWidth - $rect.width)/2;
        $rect.y = 0;
      }
      return $rect;
    }

    // this code only maintains the size of the rectangle.
    // the code above resizes it if necessary.

    if (rightRectDiff < 0)
    {
      // rectangle has to move to the left, out of the way.
      $rect.x += rightRectDiff;
    }
    if (bottomRectDiff < 0)
    {
      // rectangle has to move up b/c it's off the screen on the bottom
      $rect.y += bottomRectDiff;
    }
    return $rect;
  }

  /**
   * <p>convertBufferedImageToGrayscale.</p>
   *
   * @param $bufferedImage a {@link java.awt.image.BufferedImage} object.
   * @param $callback a {@link com.obmevan.share.utils.interfaces.Callback} object.
   */
  public static void convertBufferedImageToGrayscale(final BufferedImage $bufferedImage, final Callback<BufferedImage> $callback)
  {
    if ($callback == null)
    {
      convertBufferedImageToGrayscale($bufferedImage);
      return;
    }

    EXECUTOR.execute(new Runnable()
    {
      @Override
      public void run()
      {
        // The callback gets the same image instance that was passed in, now grayed.
        $callback.on(convertBufferedImageToGrayscale($bufferedImage));
      }
    });
  }

  /**
   * Applies a gray filter to the given buffered image in place and returns it.
   *
   * <p>convertBufferedImageToGrayscale.</p>
   *
   * @param $bufferedImage a {@link java.awt.image.BufferedImage} object.
   * @return a {@link java.awt.image.BufferedImage} object.
   */
  public static BufferedImage convertBufferedImageToGrayscale(BufferedImage $bufferedImage)
  {
    if ($bufferedImage == null) return null;

    $bufferedImage.setAccelerationPriority(1.0f);

    // GrayFilter(true, 10) brightens pixels and sets the gray percentage to 10.
    ImageFilter filter = new GrayFilter(true, 10);
    ImageProducer producer = new FilteredImageSource($bufferedImage.getSource(), filter);
    Graphics2D g = $bufferedImage.createGraphics();
    // Draws the filtered version over the same image, so the caller's image is changed and no new
    // image is made.
    g.drawImage(Toolkit.getDefaultToolkit().createImage(producer), null, null);
    g.dispose();

    $bufferedImage.setAccelerationPriority(0.0f);

    return $bufferedImage;
  }

  /**
   * <p>scaleBufferedImage.</p>
   *
   * @param $bufferedImage a {@link java.awt.image.BufferedImage} object.
   * @param $factor a double.
   * @return a {@link java.awt.image.BufferedImage} object.
   */
  public static BufferedImage scaleBufferedImage(BufferedImage $bufferedImage, double $factor)
  {
    // A height of -1 makes getScaledInstance keep the aspect ratio. Example: 640x480 with a factor
    // of 0.5 gives 320x240.
    return make($bufferedImage.getScaledInstance((int) ((double) $bufferedImage.getWidth() * $factor), -1, Image.SCALE_DEFAULT));
  }

  /**
   * <p>scaleBufferedImage.</p>
   *
   * @param $bufferedImage a {@link java.awt.image.BufferedImage} object.
   * @param $width a int.
   * @param $height a int.
   * @return a {@link java.awt.image.BufferedImage} object.
   */
  public static BufferedImage scaleBufferedImage(BufferedImage $bufferedImage, int $width, int $height)
  {
    return make($bufferedImage.getScaledInstance($width, $height, Image.SCALE_DEFAULT));
  }

  /**
   * <p>make.</p>
   *
   * @param $image a {@link java.awt.Image} object.
   * @return a {@link java.awt.image.BufferedImage} object.
   */
  public static BufferedImage make(Image $image)
  {
    if ($image == null) return null;
    int width = $image.getWidth(null);
    int height = $image.getHeight(null);
    // The result is always int RGB, so any alpha in the source is lost.
    BufferedImage  bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = bufferedImage.createGraphics();
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.drawImage($image, 0, 0, width, height, null);
    g2.dispose();
    return bufferedImage;
  }

  /**
   * <p>convertToType.</p>
   *
   * @param $sourceImage a {@link java.awt.image.BufferedImage} object.
   * @param $targetType a int.
   * @return a {@link java.awt.image.BufferedImage} object.
   */
  public static BufferedImage convertToType(BufferedImage $sourceImage, int $targetType)
  {
    // When the type already matches, the same instance is returned, not a copy.
    if ($sourceImage.getType() == $targetType) return $sourceImage;
    BufferedImage outImage = new BufferedImage($sourceImage.getWidth(), $sourceImage.getHeight(), $targetType);
    // drawImage returns false when the image is not fully drawn. In that case the new image is
    // flushed and null is returned.
    Graphics g = outImage.getGraphics();
    boolean drawn = g.drawImage($sourceImage, 0, 0, null);
    g.dispose();
    if (!drawn)
    {
      outImage.flush();
      LOGGER.warning("Failed to draw image. Returning null.");
      return null;
    }
    return outImage;
  }

  /**
   * <p>getAspectRatio.</p>
   *
   * @param $image a {@link java.awt.image.BufferedImage} object.
   * @return a {@link java.awt.Dimension} object.
   */
  public static Dimension getAspectRatio(BufferedImage $image)
  {
    return getAspectRatio($image, 20);
  }
  /** Looks for a small numerator/denominator pair that matches the image's width/height exactly; falls back to the image size. */
  public static Dimension getAspectRatio(BufferedImage $image, int $decimalGranularity)
  {
    // Looks for the first fraction numerator/denominator that equals width/height exactly as a
    // double, with the smallest numerator tried first, so 2/1 is found before 4/2. Example:
    // 1920x1080 gives 16.0/9.0, which equals 1920.0/1080.0, so the result is 16x9. Numerators run
    // from 1 to $decimalGranularity - 1 and denominators from 1 to 19. With no match, the image's
    // own width and height are returned.
    double targetDecimal = (double) $image.getWidth() / (double) $image.getHeight();
    int denominator;
    int numerator;
    double decimal;
    Dimension ratio = new Dimension();
    ratio.height = $image.getHeight();
    ratio.width = $image.getWidth();
    for (numerator = 1; numerator < $decimalGranularity; ++numerator)
    {
      for (denominator = 1; denominator < 20; ++denominator)
      {
        decimal = (double) numerator/(double) denominator;
        // Exact equality on purpose: a near match such as 1366x768 (about 1.7786) is not taken as
        // 16x9, so the full size comes back.
        if (decimal == targetDecimal)
        {
          ratio.height = denominator;
          ratio.width = numerator;
          return ratio;
        }
      }
    }
    return ratio;
  }

  public interface Processing{}

  /**
   * <p>Compare class.</p>
   */
  public static final class Compare
  {
    private Compare() {}

    /**
     * <p>isDifferent.</p>
     *
     * @param $source a {@link java.awt.image.BufferedImage} object.
     * @param $target a {@link java.awt.image.BufferedImage} object.
     * @return a {@link ImageUtilities.DIFF_TERNARY} object.
     */
    private static DIFF_TERNARY isDifferent(BufferedImage $source, BufferedImage $target)
    {
      // NO when both are null or both are the same instance. YES when only one is null or the
      // raster bounds differ. MAYBE means the sizes match and only a pixel compare can decide.
      if (($source == null && $target == null) || $source == $target)
      {
        return DIFF_TERNARY.NO;
      }
      if (($source == null || $target == null))
      {
        return DIFF_TERNARY.YES;
      }

      // We could check Metadata, too, but I think this is enough.
      if ($target.getData().getBounds().equals($source.getData().getBounds()))
      {
        return DIFF_TERNARY.MAYBE;
      }
      return DIFF_TERNARY.YES;
    }

    /**
     * Compares the data buffer elements of both images.
     * Returns the fraction of elements that differ.
     *
     * <p>getLineDifference.</p>
     *
     * @param $source a {@link java.awt.image.BufferedImage} object.
     * @param $target a {@link java.awt.image.BufferedImage} object.
     * @param $convertToGrayscale a boolean.
     * @return a float.
     */
    public static float getLineDifference(BufferedImage $source, BufferedImage $target, boolean $convertToGrayscale)
    {
      switch (isDifferent($source, $target))
      {
        case YES:
          return 1f;
        case NO:
          return 0f;
        default:
          // Grayscale conversion changes the caller's images in place. Both images stay gray after
          // this call returns.
          $source = $convertToGrayscale ? convertBufferedImageToGrayscale($source) : $source;
          $target = $convertToGrayscale ? convertBufferedImageToGrayscale($target) : $target;

          DataBuffer previousImageDataBuffer = $source.getRaster().getDataBuffer();
          DataBuffer nextImageDataBuffer = $target.getRaster().getDataBuffer();

          // Counts raw data buffer elements, not pixels. An int-packed image has one element per
          // pixel, while a byte-interleaved image has one element per channel byte. The target's
          // buffer size sets the count, so the source buffer must be at least as large. The result
          // runs from 0 (all equal) to 1 (all different).
          float elementsToCompareLength = nextImageDataBuffer.getSize();
          int length = (int) elementsToCompareLength;
          int numbDiff = 0;
          while (length-- > 0)
          {
            if (nextImageDataBuffer.getElem(length) != previousImageDataBuffer.getElem(length)) numbDiff++;
          }
          return ((float) numbDiff)/elementsToCompareLength;
      }
    }

    /**
     * <p>getLineDifference.</p>
     *
     * @param $source a {@link java.awt.image.BufferedImage} object.
     * @param $target a {@link java.awt.image.BufferedImage} object.
     * @param $convertToGrayscale a boolean.
     * @param $callback a {@link com.obmevan.share.utils.interfaces.Callback} object.
     */
    public static void getLineDifference(final BufferedImage $source, final BufferedImage $target, final boolean $convertToGrayscale, final Callback<Float> $callback)
    {
      if ($callback == null)
      {
        getLineDifference($source, $target, $convertToGrayscale);
        return;
      }

      EXECUTOR.execute(new Runnable()
      {
        @Override
        public void run()
        {
          $callback.on(getLineDifference($source, $target, $convertToGrayscale));
        }
      });
    }

    /**
     * <p>returnIfImageHasHasColorWithSpacing.</p>
     *
     * @param $image a {@link java.awt.image.BufferedImage} object.
     * @param $color a {@link java.awt.Color} object.
     * @param $dx a int.
     * @param $dy a int.
     * @return a float.
     */
    public static float returnIfImageHasHasColorWithSpacing(BufferedImage $image, Color $color, int $dx, int $dy)
    {
      int pxMatch = 0;
      int i, j;
      int imageWidth = $image.getWidth();
      int imageHeight = $image.getHeight();
      int pixels = imageWidth*imageHeight;
      int colorAsRGB = $color.getRGB();

      // $dx and $dy must be at least 1. A step of zero never advances the loop.
      for (i = 0; i < imageWidth ; i+=$dx)
      {
        for (j = 0; j < imageHeight; j+=$dy)
        {
          if ($image.getRGB(i, j) == colorAsRGB) ++pxMatch;
        }
      }
      // Divides by every pixel in the image, not by the number sampled. Example: 100x100 with $dx
      // = $dy = 2 samples 2500 pixels, so the result is at most 0.25.
      return ((float) pxMatch)/((float) pixels);
    }

    /**
     * <p>getPixelDifference.</p>
     *
     * @param $source a {@link java.awt.image.BufferedImage} object.
     * @param $target a {@link java.awt.image.BufferedImage} object.
     * @param $dx a int.
     * @param $dy a int.
     * @return a float.
     */
    public static float getPixelDifference(BufferedImage $source, BufferedImage $target, int $dx, int $dy)
    {
      switch (isDifferent($source, $target))
      {
        case YES:
          return 1F;
        case NO:
          return 0F;
        default:
          // Steps below 1 are raised to 1 so the loops always advance.
          if ($dx < 1) $dx = 1;
          if ($dy < 1) $dy = 1;
          int pxDiff = 0;
          int i, j;
          int numbPixelsCompared = 0;
          int width = $source.getWidth();
          int height = $source.getHeight();
          // Samples a grid that starts at 0,0. Example: 10x10 with steps of 3 checks x and y at 0,
          // 3, 6 and 9, which is 16 pixels. The whole ARGB value, alpha included, must match.
          for (i = 0; i < width ; i+=$dx)
          {
            for (j = 0; j < height; j+=$dy)
            {
              if ($source.getRGB(i, j) != $target.getRGB(i, j)) ++pxDiff;
              ++numbPixelsCompared;
            }
          }
          return ((float) pxDiff)/((float) numbPixelsCompared);
      }
    }

    /**
     * Compares two image pixels,
     * and then allows some leeway in difference by allowing a color threshold
     *
     * <p>getPixelDifference.</p>
     *
     * @param $source a {@link java.awt.image.BufferedImage} object.
     * @param $target a {@link java.awt.image.BufferedImage} object.
     * @param $dx a int.
     * @param $dy a int.
     * @param $percentageDiffColorThreshold a double.
     * @return a float.
     */
    public static float getPixelDifference(BufferedImage $source, BufferedImage $target, int $dx, int $dy, double $percentageDiffColorThreshold)
    {
      switch (isDifferent($source, $target))
      {
        case YES:
          return 1F;
        case NO:
          return 0F;
        default:
          if ($dx < 1) $dx = 1;
          if ($dy < 1) $dy = 1;
          int pxDiff = 0;
          int i, j;
          int numbPixelsCompared = 0;
          int width = $source.getWidth();
          int height = $source.getHeight();
          // Example: a threshold of 0.1 gives (int)(25.5) = 25, times 3 = 75. This is compared
          // against the sum of the three channels (0 to 765).
          int colorThreshold = ((int) ($percentageDiffColorThreshold* 255))*3;
          for (i = 0; i < width ; i+=$dx)
          {
            for (j = 0; j < height; j+=$dy)
            {
              int rgb = $source.getRGB(i, j);
              int sR = (rgb >> 16) & 0xff; //red
              int sG = (rgb >> 8) & 0xff; //green
              int sB = (rgb) & 0xff; //blue
              // Only the channel sums are compared and alpha is ignored. Two colors with the same
              // R+G+B, such as pure red and pure blue, count as equal.
              int sTotal = sR+sG+sB;

              rgb = $target.getRGB(i, j);
              int tR = (rgb >> 16) & 0xff; //red
              int tG = (rgb >> 8) & 0xff; //green
              int tB = (rgb) & 0xff; //blue
              int tTotal = tR+tG+tB;

              // this is the threshold.  This!
              if (tTotal < sTotal-colorThreshold || tTotal > sTotal+colorThreshold) ++pxDiff;
              ++numbPixelsCompared;
            }
          }
          return ((float) pxDiff)/((float) numbPixelsCompared);
      }
    }

    /**
     * This method is how I compare two images and see how different/identical they really are
     *
     * <p>difference.</p>
     *
     * @param diff_img an array of double.
     * @param img0 an array of double.
     * @param img1 an array of double.
     * @param threshold a double.
     * @param SHOW_DIFFERENCE a boolean.
     * @return total number of different pixels
     */
    public static int difference(double[] diff_img, double[] img0, double[] img1, double threshold, boolean SHOW_DIFFERENCE)
    {
      int count = 0;
      // diff_img, img0 and img1 must all be the same length. Otherwise nothing is written and 0 is
      // returned.
      if (diff_img != null && diff_img.length == img0.length && img0.length == img1.length)
      {
        for (int i = 0; i < diff_img.length; i++)
        {
          // absolute value b/c we don't care about negative values (aka whether it's darker or different)
          double diff = Math.abs(img0[i] - img1[i]);
          if (diff > threshold)
          {
            // With SHOW_DIFFERENCE the magnitude is stored. Without it, a 1 marks a changed
            // element. Elements at or below the threshold always get 0.
            diff_img[i] = SHOW_DIFFERENCE ? diff : 1;
            count++;
          }
          else
          {
            diff_img[i] = 0;
          }
        }
      }
      return count;
    }

    /**
     * <p>difference.</p>
     *
     * @param diff_img an array of double.
     * @param img0 an array of int.
     * @param img1 an array of int.
     * @param threshold a int.
     * @param SHOW_DIFFERENCE a boolean.
     * @return a int.
     */
    public static int difference(double[] diff_img, int[] img0, int[] img1, int threshold, boolean SHOW_DIFFERENCE)
    {
      int count = 0;
      if (diff_img != null && diff_img.length == img0.length && img0.length == img1.length)
      {
        for (int i = 0; i < diff_img.length; i++)
        {
          int rgb = img0[i];
          int r0 = (rgb >> 16) & 0xff; //red
          int g0 = (rgb >> 8) & 0xff;  //green
          int b0 = (rgb) & 0xff;       //blue

          rgb = img1[i];
          int r1 = (rgb >> 16) & 0xff; //red
          int g1 = (rgb >> 8) & 0xff;  //green
          int b1 = (rgb) & 0xff;       //blue

          // absolute value b/c we don't care about negative values (aka whether it's darker or different)
          int diff = 0;
          diff += Math.abs(r0 - r1);
          diff += Math.abs(g0 - g1);
          diff += Math.abs(b0 - b1);
          // The threshold applies to the summed channel distance (0 to 765), not to each channel.
          if (diff > threshold)
          {
            diff_img[i] = SHOW_DIFFERENCE ? diff : 1;
            count++;
          }
          else
          {
            diff_img[i] = 0;
          }
        }
      }
      return count;
    }

    /**
     * <p>convertTo2DWithoutUsingGetRGB.</p>
     *
     * @param $image a {@link java.awt.image.BufferedImage} object.
     * @return an array of int.
     */
    public static int[][] convertTo2DWithoutUsingGetRGB(BufferedImage $image)
    {

      // Only works for images backed by a DataBufferByte. The alpha branch expects interleaved
      // A,B,G,R bytes and the other branch expects B,G,R, as in the 4-byte ABGR and 3-byte BGR
      // image types.
      final byte[] pixels = ((DataBufferByte) $image.getRaster().getDataBuffer()).getData();
      final int width = $image.getWidth();
      final int height = $image.getHeight();
      final boolean hasAlphaChannel = $image.getAlphaRaster() != null;

      int[][] result = new int[height][width];
      if (hasAlphaChannel)
      {
        final int pixelLength = 4;
        // Fills the rows left to right and moves to the next row after width pixels.
        for (int pixel = 0, row = 0, col = 0; pixel < pixels.length; pixel += pixelLength)
        {
          int argb = 0;
          argb += (((int) pixels[pixel] & 0xff) << 24); // alpha
          argb += ((int) pixels[pixel + 1] & 0xff); // blue
          argb += (((int) pixels[pixel + 2] & 0xff) << 8); // green
          argb += (((int) pixels[pixel + 3] & 0xff) << 16); // red
          result[row][col] = argb;
          col++;
          if (col == width)
          {
            col = 0;
            row++;
          }
        }
      } else
      {
        final int pixelLength = 3;
        for (int pixel = 0, row = 0, col = 0; pixel < pixels.length; pixel += pixelLength)
        {
          int argb = 0;
          argb += -16777216; // 255 alpha
          argb += ((int) pixels[pixel] & 0xff); // blue
          argb += (((int) pixels[pixel + 1] & 0xff) << 8); // green
          argb += (((int) pixels[pixel + 2] & 0xff) << 16); // red
          result[row][col] = argb;
          col++;
          if (col == width)
          {
            col = 0;
            row++;
          }
        }
      }

      return result;
    }

    /**
     * <p>getPixelDifference.</p>
     *
     * @param $source a {@link java.awt.image.BufferedImage} object.
     * @param $target a {@link java.awt.image.BufferedImage} object.
     * @param $threshold a int.
     * @param $considerPixelBrightness a boolean.
     * @return a float.
     */
    public static float getPixelDifference(BufferedImage $source, BufferedImage $target, int $threshold, boolean $considerPixelBrightness)
    {
      switch (isDifferent($source, $target))
      {
        case YES:
          return 1F;
        case NO:
          return 0F;
        default:
          // getPixels hands back the images' live int arrays, so both images must be backed by a
          // DataBufferInt. Nothing here writes to those arrays.
          int[] sourceImgArr = getPixels($source);
          int[] targetImgArr = getPixels($target);
          // Buffers of different lengths count as fully different.
          if (sourceImgArr.length != targetImgArr.length) return 1F;
          int count = 0;
          for (int i = 0; i < sourceImgArr.length; i++)
          {
            int rgb = sourceImgArr[i];
            int r0 = (rgb >> 16) & 0xff; // red
            int g0 = (rgb >> 8) & 0xff;  // green
            int b0 = (rgb) & 0xff;       // blue

            rgb = targetImgArr[i];
            int r1 = (rgb >> 16) & 0xff; //red
            int g1 = (rgb >> 8) & 0xff;  //green
            int b1 = (rgb) & 0xff;       //blue

            // absolute value b/c we don't care about negative values (aka whether it's darker or different)
            int diff = 0;
            diff += Math.abs(r0 - r1);
            diff += Math.abs(g0 - g1);
            diff += Math.abs(b0 - b1);
            // diff ranges from 0 to 765. Example: 10,20,30 against 15,20,10 gives 5 + 0 + 20 = 25.
            if (diff > $threshold) ++count;
          }
          System.out.println("count ("+count+"), size ("+sourceImgArr.length+"), total ("+((float)count)/(float)sourceImgArr.length+").");
          return ((float)count)/(float)sourceImgArr.length;
      }
    }
  }

  /** A place to put the value objects used for saving images. */
  public static final class VO
  {
    private VO() {}

    /**
     * Holds the directory, filename, extension and preferred size of an image to save.
     * Class has a handy save method.
     */
    public static final class SaveImage
    {
      private String _directory;
      private String _filename;
      private String _extension;
      private String _wellFormedPath;
      private boolean _willSaveImage;
      private File _imageAsFile;
      /**
       * -1 means use the image's own size when saving.
       */
      private int _preferredWidth = -1;
      private int _preferredHeight = -1;

      public SaveImage() {}
      public SaveImage(int $preferredThumbnailWidth, int $preferredThumbnailHeight)
      {
        _preferredWidth = $preferredThumbnailWidth;
        _preferredHeight = $preferredThumbnailHeight;
      }

      public SaveImage(File $file)
      {
        // The absolute file supplies the directory, so a relative name still gets a parent.
        this($file.getAbsoluteFile().getParent(), FileNameUtil.getBaseName($file.getName()), FileNameUtil.getExtension($file.getName()));
      }

      public SaveImage(String $directory, String $filename, String $extension)
      {
        updateSaveFramePath($directory, $filename, $extension);
      }

      // with custom dimensions for saved image
      public SaveImage(File $file, int $preferredThumbnailWidth, int $preferredThumbnailHeight)
      {
        // Unlike the one-argument File constructor, the parent is taken without making the path
        // absolute, so a bare file name gives a null directory.
        this($file.getParent(), FileNameUtil.getBaseName($file.getName()), FileNameUtil.getExtension($file.getName()), $preferredThumbnailWidth, $preferredThumbnailHeight);
      }
      public SaveImage(String $directory, String $filename, String $extension, int $preferredThumbnailWidth, int $preferredThumbnailHeight)
      {
        updateSaveFramePath($directory, $filename, $extension);
        updatePreferredSize($preferredThumbnailWidth, $preferredThumbnailHeight);
      }

      public final void updateSaveFramePath(String $directory, String $filename, String $extension)
      {
        // On invalid input only the flag is cleared. The earlier directory, filename and path
        // values stay as they were.
        if (!Validate.isValid($directory, $filename, $extension))
        {
          _willSaveImage = false;
          _imageAsFile = null;
          return;
        }
        _willSaveImage = true;
        _directory = $directory;
        _filename = $filename;
        _extension = $extension;
        // Example: directory "out", filename "shot", extension "png" gives "out/shot.png" where
        // the separator is "/".
        _wellFormedPath = _directory + File.separator + _filename + "." + $extension;
      }

      public final void updatePreferredSize(int $preferredThumbnailWidth, int $preferredThumbnailHeight)
      {
        _preferredWidth = $preferredThumbnailWidth;
        _preferredHeight = $preferredThumbnailHeight;
      }

      /** Saves the image on the calling thread; returns false if the path is invalid or saving fails. */
      public final boolean saveSynchronously(BufferedImage $bufferedImage)
      {
        if (!_willSaveImage) return false;
        return saveImage($bufferedImage, this);
      }

      public final void saveAsynchronously(BufferedImage $bufferedImage)
      {
        saveAsynchronously($bufferedImage, null);
      }

      /**
       *
       * See *_willSaveImage* for whether or not the path is valid.
       *
       * @param $bufferedImage Image to save.
       * @param $handler to call when image was saved.
       */
      public final void saveAsynchronously(BufferedImage $bufferedImage, SaveImageListener $handler)
      {
        if (!_willSaveImage) return;
        // The true flag makes the thread start in its constructor. The listener, if any, is called
        // on that thread.
        new SaveImageThread($bufferedImage, this, $handler, true);
      }

      public final File asFile()
      {
        return new File(_wellFormedPath);
      }

      public final boolean willSaveImage()
      {
        return _willSaveImage;
      }

      public final String getDirectory()
      {
        return _directory;
      }

      public final String getFilename()
      {
        return _filename;
      }

      public final String getExtension()
      {
        return _extension;
      }

      public final String getWellFormedPath()
      {
        return _wellFormedPath;
      }

      public int getPreferredWidth()
      {
        return _preferredWidth;
      }

      public int getPreferredHeight()
      {
        return _preferredHeight;
      }

      public final boolean makeDirectory()
      {
        // mkdirs returns false when the directory already exists, as well as when creating it
        // fails.
        return new File(_directory).mkdirs();
      }
    }


    /**
     * Thread that scales and writes an image to the path of a SaveImage VO,
     * then notifies the optional listener of the result.
     */
    private static final class SaveImageThread extends Thread
    {
      private final BufferedImage _bufferedImage;
      private final SaveImage _saveImageVO;
      private final SaveImageListener _handler;

      public SaveImageThread(BufferedImage $bufferedImage, SaveImage $saveImageVO) {this($bufferedImage, $saveImageVO, null, false);}
      public SaveImageThread(BufferedImage $bufferedImage, SaveImage $saveImageVO, boolean $saveNow) {this($bufferedImage, $saveImageVO, null, $saveNow);}
      public SaveImageThread(BufferedImage $bufferedImage, SaveImage $saveImageVO, SaveImageListener $handler) {this($bufferedImage, $saveImageVO, $handler, false);}
      public SaveImageThread(BufferedImage $bufferedImage, String $directory, String $filename, String $extension) {this($bufferedImage, $directory, $filename, $extension, null, false);}
      public SaveImageThread(BufferedImage $bufferedImage, String $directory, String $filename, String $extension, boolean $saveNow) {this($bufferedImage, $directory, $filename, $extension, null, $saveNow);}
      public SaveImageThread(BufferedImage $bufferedImage, String $directory, String $filename, String $extension, SaveImageListener $handler) {this($bufferedImage, $directory, $filename, $extension, $handler, false);}
      public SaveImageThread(BufferedImage $bufferedImage, String $directory, String $filename, String $extension, SaveImageListener $handler, boolean $saveNow)
      {
        this($bufferedImage, new SaveImage($directory, $filename, $extension), $handler, $saveNow);
      }

      /**
       * <p>Constructor for SaveImageThread.</p>
       *
       * @param $bufferedImage a {@link java.awt.image.BufferedImage} object.
       * @param $saveImageVO a {@link com.obmevan.cattura_media_commons.vos.image.ImageUtilities.VO.SaveImage} object.
       * @param $handler a {@link com.obmevan.cattura_media_commons.vos.image.ImageUtilities.SaveImageListener} object.
       * @param $saveNow a boolean.
       */
      public SaveImageThread(BufferedImage $bufferedImage, SaveImage $saveImageVO, SaveImageListener $handler, boolean $saveNow)
      {
        _bufferedImage = $bufferedImage;
        _saveImageVO = $saveImageVO;
        _handler = $handler;

        // A new Thread is never alive yet, so this starts the thread whenever $saveNow is true.
        // Otherwise the caller must call start().
        if ($saveNow && !isAlive() && !isInterrupted()) start();
      }

      @Override
      public void run()
      {
        // The listener gets false for invalid input or for an exception while writing.
        if (_bufferedImage == null || !_saveImageVO.willSaveImage())
        {
          System.out.println("ImageUtilities can't save image ("+_bufferedImage+") because one of the parameters to save is null or empty string.");
          if (_handler != null) _handler.onComplete(false);
          return;
        }

        try
        {
          int width = _saveImageVO.getPreferredWidth() > -1 ? _saveImageVO.getPreferredWidth() : _bufferedImage.getWidth();
          int height = _saveImageVO.getPreferredHeight() > -1 ? _saveImageVO.getPreferredHeight() : _bufferedImage.getHeight();
          if (!ImageIO.write(scaleBufferedImage(_bufferedImage, width, height), _saveImageVO.getExtension(), _saveImageVO.asFile()))
          {
            if (_handler != null) _handler.onComplete(false);
            return;
          }
        }
        catch (Exception $exception)
        {
          System.out.println("Error writing intermediary images to: " + _saveImageVO.getDirectory());
          if (_handler != null) _handler.onComplete(false);
          return;
        }
        if (_handler != null) _handler.onComplete(true);
      }
    }

  }

  /**
   * Listener notified when an asynchronous image save is done.
   * An inner interface to avoid importing it everywhere.
   */
  public interface SaveImageListener
  {
    /**
     * Called on the saving thread, not on the thread that asked for the save.
     */
    void onComplete(boolean $savedSuccessfully);
  }
}
