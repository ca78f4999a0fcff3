package com.obmevan.cattura_xuggler_commons.utilities;

import com.obmevan.cattura_media_commons.vos.image.ImageUtilities;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.xuggle.ferry.RefCounted;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles conversion between IVideoPicture and BufferedImages.
 */
public class XugglerImageUtilities
{

    /**
     * The class holds only static members and is never instantiated.
     */
    private XugglerImageUtilities()
    {
    }

    /** Class Members **/

    public static final String NAME = XugglerImageUtilities.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /** Constants & Static Members **/

    // A bi-map of Xuggler pixel formats to data chunk pixel formats
    private static final BiMap<IPixelFormat.Type,
            Chunk.ByteArr.WithVideoMetadata.PIX_FMT> PIXEL_FORMAT_MAPPING =
            new ImmutableBiMap.Builder<IPixelFormat.Type,
                    Chunk.ByteArr.WithVideoMetadata.PIX_FMT>()
                    .put(IPixelFormat.Type.ABGR,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.ABGR)
                    .put(IPixelFormat.Type.ARGB,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.ARGB)
                    .put(IPixelFormat.Type.BGR24,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.BGR24)
                    .put(IPixelFormat.Type.BGR4,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.BGR4)
                    .put(IPixelFormat.Type.BGR4_BYTE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.BGR4_BYTE)
                    .put(IPixelFormat.Type.BGR565BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.BGR565be)
                    .put(IPixelFormat.Type.BGR565LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.BGR565le)
                    .put(IPixelFormat.Type.BGR8,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.BGR8)
                    .put(IPixelFormat.Type.BGRA,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.BGRA)
                    .put(IPixelFormat.Type.BGRA64BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.BGRA64be)
                    .put(IPixelFormat.Type.BGRA64LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.BGRA64le)
                    .put(IPixelFormat.Type.GRAY16BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.GRAY16be)
                    .put(IPixelFormat.Type.GRAY16LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.GRAY16le)
                    .put(IPixelFormat.Type.GRAY8,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.GRAY8)
                    .put(IPixelFormat.Type.MONOBLACK,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.MONOBLACK)
                    .put(IPixelFormat.Type.MONOWHITE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.MONOWHITE)
                    .put(IPixelFormat.Type.NV12,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.NV12)
                    .put(IPixelFormat.Type.NV21,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.NV21)
                    .put(IPixelFormat.Type.PAL8,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.PAL8)
                    .put(IPixelFormat.Type.RGB24,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.RGB24)
                    .put(IPixelFormat.Type.RGB4,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.RGB4)
                    .put(IPixelFormat.Type.RGB48BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.RGB48be)
                    .put(IPixelFormat.Type.RGB48LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.RGB48le)
                    .put(IPixelFormat.Type.RGB4_BYTE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.RGB4_BYTE)
                    .put(IPixelFormat.Type.RGB555BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.RGB555be)
                    .put(IPixelFormat.Type.RGB555LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.RGB555le)
                    .put(IPixelFormat.Type.RGB565BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.RGB565be)
                    .put(IPixelFormat.Type.RGB565LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.RGB565le)
                    .put(IPixelFormat.Type.RGB8,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.RGB8)
                    .put(IPixelFormat.Type.RGBA,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.RGBA)
                    .put(IPixelFormat.Type.RGBA64BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.RGBA64be)
                    .put(IPixelFormat.Type.RGBA64LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.RGBA64le)
                    .put(IPixelFormat.Type.UYVY422,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.UYVY422)
                    .put(IPixelFormat.Type.UYYVYY411,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.UYYVYY411)
                    .put(IPixelFormat.Type.VAAPI_IDCT,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.VAAPI_IDCT)
                    .put(IPixelFormat.Type.VAAPI_MOCO,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.VAAPI_MOCO)
                    .put(IPixelFormat.Type.VAAPI_VLD,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.VAAPI_VLD)
                    .put(IPixelFormat.Type.VDA_VLD,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.VDA_VLD)
                    .put(
                            IPixelFormat.Type.VDPAU_H264,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.VDPAU_H264)
                    .put(
                            IPixelFormat.Type.VDPAU_MPEG1,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.VDPAU_MPEG1)
                    .put(
                            IPixelFormat.Type.VDPAU_MPEG2,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.VDPAU_MPEG2)
                    .put(
                            IPixelFormat.Type.VDPAU_VC1,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.VDPAU_VC1)
                    .put(
                            IPixelFormat.Type.VDPAU_WMV3,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.VDPAU_WMV3)
                    .put(IPixelFormat.Type.DXVA2_VLD,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.DXVA2_VLD)
                    .put(
                            IPixelFormat.Type.XVMC_MPEG2_IDCT,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.XVMC_MPEG2_IDCT)
                    .put(
                            IPixelFormat.Type.XVMC_MPEG2_MC,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.XVMC_MPEG2_MC)
                    .put(IPixelFormat.Type.YUV410P,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV410p)
                    .put(IPixelFormat.Type.YUV411P,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV411p)
                    .put(IPixelFormat.Type.YUV420P,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p)
                    .put(IPixelFormat.Type.YUV420P9BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p9be)
                    .put(IPixelFormat.Type.YUV420P9LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p9le)
                    .put(IPixelFormat.Type.YUV420P10BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p10be)
                    .put(IPixelFormat.Type.YUV420P10LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p10le)
                    .put(IPixelFormat.Type.YUV420P16BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p16be)
                    .put(IPixelFormat.Type.YUV420P16LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p16le)
                    .put(IPixelFormat.Type.YUV422P,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV422p)
                    .put(IPixelFormat.Type.YUV422P9BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV422p9be)
                    .put(IPixelFormat.Type.YUV422P9LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV422p9le)
                    .put(IPixelFormat.Type.YUV422P10BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV422p10be)
                    .put(IPixelFormat.Type.YUV422P10LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV422p10le)
                    .put(IPixelFormat.Type.YUV422P16BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV422p16be)
                    .put(IPixelFormat.Type.YUV422P16LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV422p16le)
                    .put(IPixelFormat.Type.YUV440P,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV440p)
                    .put(IPixelFormat.Type.YUV444P,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV444p)
                    .put(IPixelFormat.Type.YUV444P9BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV444p9be)
                    .put(IPixelFormat.Type.YUV444P9LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV444p9le)
                    .put(IPixelFormat.Type.YUV444P10BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV444p10be)
                    .put(IPixelFormat.Type.YUV444P10LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV444p10le)
                    .put(IPixelFormat.Type.YUV444P16BE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV444p16be)
                    .put(IPixelFormat.Type.YUV444P16LE,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV444p16le)
                    .put(IPixelFormat.Type.YUVJ420P,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUVJ420p)
                    .put(IPixelFormat.Type.YUVJ422P,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUVJ422p)
                    .put(IPixelFormat.Type.YUVJ440P,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUVJ440p)
                    .put(IPixelFormat.Type.YUVJ444P,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUVJ444p)
                    .put(IPixelFormat.Type.YUYV422,
                            Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUYV422)
                    .build();

    /**
     * Converts an IVideoPicture to a BufferedImage.
     *
     * @param videoPicture the video picture to convert.
     * @return the converted image, absent if the conversion failed.
     */
    public static Optional<BufferedImage> getBufferedImageFromIVideoPicture(
            IVideoPicture videoPicture)
    {
        // The default allows 30 conversion attempts before giving up.
        return getBufferedImageFromIVideoPicture(videoPicture, 30);
    }

    /**
     * retryAttempts is the number of conversion attempts. Zero or a negative value makes no
     * attempt, so the method logs a warning and returns absent.
     */
    public static Optional<BufferedImage> getBufferedImageFromIVideoPicture(
            IVideoPicture videoPicture, int retryAttempts)
    {
        // Guard against video picture not being valid.
        if (! MediaDataUtils.VideoPicture.Validate
                        .assureComplete(videoPicture, System.nanoTime(),
                                TimeUnit.NANOSECONDS))
        {
            // An invalid picture is logged and returned as absent without making any conversion
            // attempt.
            LOGGER.warning(
                    "Unable to getBufferedImageFromIVideoPicture because "
                            + "IVideoPicture is not valid.");
            return Optional.absent();
        }

        // The converter is chosen from a TYPE_3BYTE_BGR image of the picture's width and height
        // and from the picture's pixel type. Every image this method returns is therefore 3-byte
        // BGR at the picture's own size. createConverter may return null; the loop below checks
        // for that.
        IConverter videoPictureConverter = ConverterFactory.createConverter(
                new BufferedImage(videoPicture.getWidth(),
                        videoPicture.getHeight(),
                        BufferedImage.TYPE_3BYTE_BGR),
                videoPicture.getPixelType());

        // Retry the conversion a limited number of times, ignoring failures.
        while (retryAttempts-- > 0)
        {
            try
            {
                // If the converter is null or the picture is not complete, every attempt falls
                // through without converting. The loop then runs retryAttempts times and ends in
                // absent. Exceptions thrown by toImage are swallowed, and the next attempt is
                // made.
                if (videoPictureConverter != null &&
                        videoPicture.isComplete())
                {
                    // A null from toImage becomes absent and ends the method at once. Only an
                    // exception leads to another attempt.
                    BufferedImage image = videoPictureConverter.toImage(videoPicture);
                    videoPictureConverter.delete();
                    return Optional.<BufferedImage> fromNullable(image);
                }
            }
            catch (Exception e)
            {
            }
        }
        if (videoPictureConverter != null)
        {
            videoPictureConverter.delete();
        }
        LOGGER.warning("Failed to convert IVideoPicture into BufferedImage " +
                "after several attempts.");
        return Optional.<BufferedImage> absent();
    }

    /**
     * Gets a video picture from a buffered image.
     *
     * @param bufferedImage The buffered image to convert into an IVideoPicture.
     * @return An IVideoPicture of the buffered image.
     */
    public static Optional<IVideoPicture> getIVideoPictureFromBufferedImage(
            BufferedImage bufferedImage, IPixelFormat.Type targetPixelType)
    {
        // -1 for both dimensions keeps the converted picture's size, so only a pixel type
        // difference leads to resampling.
        return getIVideoPictureFromBufferedImage(bufferedImage,
                targetPixelType, -1, -1);
    }

    /**
     * Returns an IVideoPicture from a buffered image.
     *
     * @param bufferedImage The buffered image to convert into IVideoPicture.
     * @param targetPixelType The target pixel type.
     * @param targetWidth The target width of the image.
     * @param targetHeight The target height of the image.
     * @return An IVideoPicture from a buffered image.
     */
    public static Optional<IVideoPicture> getIVideoPictureFromBufferedImage(
            BufferedImage bufferedImage, IPixelFormat.Type targetPixelType,
            int targetWidth, int targetHeight)
    {
        if (bufferedImage == null)
        {
            // A null image throws, unlike every other failure in this method, which returns
            // absent.
            throw new RuntimeException("BufferedImage cannot be null.");
        }

        IConverter converter = null;
        try
        {
            converter =
                    ConverterFactory.createConverter(
                            bufferedImage,
                            targetPixelType);
            // A converter that cannot be created is reported as absent, not thrown.
            if (converter == null)
            {
                LOGGER.warning("Unable to create converter for image.");
                return Optional.<IVideoPicture> absent();
            }
        }
        catch (Exception exception)
        {
            LOGGER.log(
                    Level.WARNING,
                    "Unable to convert BuffreedImage to IVideoPicture because {0}.",
                    exception.getLocalizedMessage());
            if (converter != null)
            {
                converter.delete();
            }
            return Optional.<IVideoPicture> absent();
        }

        IVideoPicture outPict = null;
        try
        {
            // The timestamp comes from System.nanoTime, converted to microseconds. For example,
            // 2,500,000 ns gives 2,500 us. nanoTime has no fixed origin, so only differences
            // between pictures made in the same JVM are meaningful.
            outPict = converter.toPicture(
                    bufferedImage,
                    TimeUnit.MICROSECONDS.convert(System.nanoTime(),
                            TimeUnit.NANOSECONDS));
            // A null result from toPicture is reported as absent, the same as an exception would
            // be.
            if (outPict == null)
            {
                LOGGER.warning("Unable to convert from BufferedImage to IVideoPicture.");
                converter.delete();
                return Optional.<IVideoPicture> absent();
            }
        }
        catch (Exception exception)
        {
            LOGGER.warning("Is unable to convert BufferedImage to IVideoPicture.");
            converter.delete();
            if (outPict != null)
            {
                outPict.delete();
            }
            return Optional.<IVideoPicture> absent();
        }

        converter.delete();

        // With the -1 defaults, the target size falls back to the converted picture's own size, so
        // only a pixel type mismatch triggers resampling. If targetPixelType is null,
        // needsToResample throws instead of this method returning absent.
        if (needsToResample(outPict, targetWidth, targetHeight, targetPixelType))
        {
            Optional<IVideoPicture> resampledPic =
                    resample(outPict, targetWidth, targetHeight, targetPixelType);
            // This delete depends on needsToResample having returned true. In that case resample
            // cannot take its early return of the input itself, so it returns a separate picture
            // or absent. The caller therefore never receives the picture deleted here.
            safeDelete(outPict);
            return resampledPic;
        }

        // The caller owns the returned picture and is responsible for deleting it.
        return Optional.<IVideoPicture>fromNullable(outPict);
    }

    /**
     * Gets the raw video data from an IVideoPicture and returns it as a
     * Chunk baseDataStructure.
     *
     * @param videoPicture The IVideoPicture instance to get the raw data from.
     * @return A Chunk baseDataStructure instance representing the data
     *         contained in the IVideoPicture.
     */
    public static Chunk.ByteArr.WithVideoMetadata getVideoDataFromIVideoPicture(
            IVideoPicture videoPicture)
    {
        // Store the size of the video picture and the time elapsed of the
        // video picture in ns
        int size = videoPicture.getSize();
        // pts is in microseconds and the chunk stores nanoseconds. For example, a pts of 40,000 us
        // is stored as 40,000,000 ns. Going from microseconds to nanoseconds never loses
        // precision; the reverse in getIVideoPictureFromVideoData truncates.
        long elapsedNs = videoPicture.getPts() * 1000;

        // Store the dimensions of the video picture
        Dimension dimensions = new Dimension(
                videoPicture.getWidth(), videoPicture.getHeight());

        // Get the PIX_FMT to store type of pixel data represented in the byte
        // array.
        Chunk.ByteArr.WithVideoMetadata.PIX_FMT pxType =
                PIXEL_FORMAT_MAPPING.get(videoPicture.getPixelType());
        // Only pixel types listed in PIXEL_FORMAT_MAPPING can be turned into a chunk. Any other
        // type throws instead of producing a chunk whose format cannot be read back.
        if (pxType == null)
        {
            throw new IllegalArgumentException(
                    "Pixel format [" + videoPicture.getPixelType() + "]"
                            + " not supported");
        }

        // Get the raw video data from the video picture.
        byte[] data = new byte[size];

        // Copy the picture's bytes into the array.
        videoPicture.get(0, data, 0, size);

        // Return the video data.
        return new Chunk.ByteArr.WithVideoMetadata(data, size, elapsedNs,
                dimensions, pxType);
    }

    /**
     * Converts the video data from a Chunk baseDataStructure into a IVideoPicture
     * and returns the result.
     *
     * @param chunk The Chunk baseDataStructure to convert into an IVideoPicture
     *              instance.
     * @return The converted IVideoPicture
     */
    public static IVideoPicture getIVideoPictureFromVideoData(
            Chunk.ByteArr.WithVideoMetadata chunk)
    {
        // The reverse lookup works because the map is one-to-one. ImmutableBiMap's builder rejects
        // a duplicate key or a duplicate value when the map is built, so such an entry fails when
        // the class is loaded rather than here. Any PIX_FMT with no entry throws below.
        IPixelFormat.Type pxType =
                PIXEL_FORMAT_MAPPING.inverse().get(chunk.pixFmt);
        if (pxType == null)
        {
            throw new IllegalArgumentException(
                    "Pixel format [" + chunk.pixFmt + "]"
                            + " not supported");
        }

        // Convert the elapsed time (ns) into us.
        long ptsUs = chunk.elapsedNs / 1000;

        // Build the video picture from the raw data and mark it complete.
        IVideoPicture picture = MediaDataUtils.VideoPicture.Factory
                .make(pxType, chunk.size.width, chunk.size.height, chunk.data);
        // ptsUs is elapsedNs divided by 1000 with truncation toward zero. For example, 40,000,999
        // ns gives 40,000 us. A chunk built by getVideoDataFromIVideoPicture always holds a
        // multiple of 1000, so pts survives that round trip exactly.
        picture.setComplete(
                true,
                pxType,
                chunk.size.width,
                chunk.size.height,
                ptsUs);

        // Return the newly built IVideoPicture
        return picture;
    }

    /**
     * Resamples "inPicture" to be of the target pixel type, target width,
     * and target height. Non-positive target dimensions fall back to those
     * of "inPicture".
     *
     * @param inPicture       the image to resample.
     * @param targetWidth     the target image width.
     * @param targetHeight    the target image height.
     * @param targetPixelType the target pixel type.
     * @return The resampled IVideoPicture, absent upon invalid input or
     *         failure.
     */
    public static Optional<IVideoPicture> resample(
            IVideoPicture inPicture,
            int targetWidth,
            int targetHeight,
            IPixelFormat.Type targetPixelType)
    {
        if (inPicture == null)
        {
            return Optional.<IVideoPicture> absent();
        }
        // A non-positive target width or height means keep the input's own value. For example, -1
        // with a 640x480 input gives 640x480.
        targetWidth = (targetWidth > 0) ? targetWidth : inPicture.getWidth();
        targetHeight = (targetHeight > 0) ? targetHeight : inPicture.getHeight();
        // The dimensions can still be non-positive after the fallback only if the input picture
        // itself reports a non-positive width or height. A null pixel type is also rejected here.
        if (inPicture == null ||
                (targetWidth <= 0) ||
                (targetHeight <= 0) ||
                targetPixelType == null)
        {
            return Optional.<IVideoPicture> absent();
        }

        // Return early if no resampling needed.
        if (MediaDataUtils.VideoPicture.Validate
            .isEqual(inPicture, targetWidth, targetHeight, targetPixelType))
        {
            // The input instance itself is returned when it already matches the target, so no new
            // native picture is created. The caller must not delete both the input and the result,
            // because they are the same object.
            return Optional.<IVideoPicture>fromNullable(inPicture);
        }

        // Attempt to make a video picture.
        IVideoPicture outPict =
                IVideoPicture.make(
                        targetPixelType,
                        targetWidth,
                        targetHeight);

        // Setup video resampler converter.
        IVideoResampler videoResampler =
                IVideoResampler.make(
                        targetWidth,
                        targetHeight,
                        targetPixelType,
                        inPicture.getWidth(),
                        inPicture.getHeight(),
                        inPicture.getPixelType());

        // Determine if successful.
        boolean successfulResample = videoResampler.resample(outPict, inPicture) > 0;

        // Delete resources.
        safeDelete(videoResampler);
        // The resampler has already been released above, so only outPict needs deleting on this
        // path.
        if (! successfulResample)
        {
            safeDelete(outPict);
            return Optional.absent();
        }

        // Ensure video picture is complete. Delete video picture if not so
        // that we don't have dangling resources.
        if (! MediaDataUtils.VideoPicture.Validate.assureComplete(
                outPict,
                System.nanoTime(),
                TimeUnit.NANOSECONDS))
        {
            // Delete outPict.
            safeDelete(outPict);
            // outPict was allocated above. It is deleted before returning absent so that a failed
            // call holds no native picture.
            return Optional.absent();
        }

        // Return complete outpict.
        return Optional.<IVideoPicture> fromNullable(outPict);
    }

    /**
     * Determines whether we need to resample. Non-positive target dimensions
     * fall back to those of "inPicture".
     *
     * @param inPicture       the image to resample.
     * @param targetWidth     the target image width.
     * @param targetHeight    the target image height.
     * @param targetPixelType the target pixel type.
     * @return true if we need to resample, false if no resampling needed.
     * @throws RuntimeException upon invalid params.
     */
    public static boolean needsToResample(
            IVideoPicture inPicture,
            int targetWidth,
            int targetHeight,
            IPixelFormat.Type targetPixelType)
    {
        // This uses the same fallback rule as resample. For example, a width of 0 with a 320-wide
        // picture compares against 320.
        targetWidth = (targetWidth > 0) ? targetWidth : inPicture.getWidth();
        targetHeight = (targetHeight > 0) ? targetHeight : inPicture.getHeight();
        if (inPicture == null ||
                (targetWidth <= 0) ||
                (targetHeight <= 0) ||
                targetPixelType == null)
        {
            // A null pixel type, or a picture with non-positive dimensions combined with
            // non-positive targets, throws here. resample returns absent for the same input.
            throw new RuntimeException("Params must be valid.");
        }

        // Returns true whenever the size or the pixel type differs from the target after the
        // fallback.
        return ! MediaDataUtils.VideoPicture.Validate.isEqual(
                inPicture,
                targetWidth,
                targetHeight,
                targetPixelType);
    }

    /** Helper Methods **/

    /**
     * Loads an image file and returns a video picture of the image.
     *
     * @param imageFile       the image file.
     * @param targetPixelType the target pixel type.
     * @return an IVideoPicture if successful, absent if not successful.
     */
    public static Optional<IVideoPicture> load(
            File imageFile, IPixelFormat.Type targetPixelType)
    {
        // A null File throws NullPointerException at getPath before anything is loaded.
        return load(imageFile.getPath(), targetPixelType);
    }

    /**
     * Loads an image file and returns a video picture of the image.
     *
     * @param imageFile       the image file.
     * @param targetPixelType the target pixel type.
     * @param targetWidth     the target width.
     * @param targetHeight    the target height.
     * @return an IVideoPicture if successful, absent if not successful.
     */
    public static Optional<IVideoPicture> load(File imageFile, IPixelFormat.Type targetPixelType,
                                               int targetWidth, int targetHeight)
    {
        // This follows the same path as the String overload. Non-positive target dimensions keep
        // the loaded image's size.
        return load(imageFile.getPath(), targetPixelType, targetWidth, targetHeight);
    }

    /**
     * Loads an image file and returns a video picture of the image.
     * @param imageFilePath the image file path.
     * @param targetPixelType the target pixel type.
     * @return an IVideoPicture if successful, absent if not successful.
     */
    public static Optional<IVideoPicture> load(
            String imageFilePath,
            IPixelFormat.Type targetPixelType)
    {
        // -1 for both dimensions keeps the image's own size; only the pixel type is converted.
        return load(imageFilePath, targetPixelType, -1, -1);
    }

    /**
     * Loads an image file and returns a video picture of the image.
     * @param imageFilePath the image file path.
     * @param targetPixelType the target pixel type.
     * @param targetWidth the target width.
     * @param targetHeight the target height.
     * @return an IVideoPicture if successful, absent if not successful.
     */
    public static Optional<IVideoPicture> load(
            String imageFilePath,
            IPixelFormat.Type targetPixelType,
            int targetWidth,
            int targetHeight)
    {
        // Load the buffered image. Pixel format doesn't matter here. We chain
        // another method that takes care of conversion.
        BufferedImage bufferedImage =
                ImageUtilities.loadImage(imageFilePath);
        // A file that loadImage cannot read yields null, which is reported as absent rather than
        // thrown.
        if (bufferedImage == null)
        {
            LOGGER.log(Level.WARNING,
                    "Is unable to load a BufferedImage for image file ({0}).",
                    imageFilePath);
            return Optional.absent();
        }

        // Build video picture (resampled if necessary).
        Optional<IVideoPicture> picture = getIVideoPictureFromBufferedImage(
                bufferedImage, targetPixelType, targetWidth, targetHeight);
        // Every conversion or resampling failure collapses into absent here, and the path is
        // logged.
        if (!picture.isPresent())
        {
            LOGGER.log(Level.WARNING,
                    "Is unable to convert image file to IVideoPicture ({0}).",
                    imageFilePath);
            return Optional.absent();
        }

        // Return the video picture.
        return picture;
    }

    /**
     * Saves a video picture to file.
     *
     * @param picture        the picture.
     * @param directory      the output directory.
     * @param filename       the filename.
     * @param imageExtension the image extention (e.g. "jpg").
     * @return True if successful, false if not.
     */
    public static boolean save(
            IVideoPicture picture,
            String directory,
            String filename,
            String imageExtension)
    {
        return save(
                picture,
                new ImageUtilities.VO.SaveImage(
                        directory,
                        filename,
                        imageExtension));
    }

    /**
     * Saves a video picture to a file.
     *
     * @param picture   the picture
     * @param outputFile the output file.
     * @return true if successful, false if not.
     */
    public static boolean save(
            IVideoPicture picture,
            File outputFile)
    {
        return save(
                picture,
                new ImageUtilities.VO.SaveImage(outputFile));
    }

    /**
     * Saves a video picture to a file.
     *
     * @param picture the picture.
     * @param saveImageVO
     *               the VO that specifies where to save the image.
     * @return True if successful, false if not.
     */
    public static boolean save(
            IVideoPicture picture,
            ImageUtilities.VO.SaveImage saveImageVO)
    {
        // Validate that we actually want to save the image.
        if (! saveImageVO.willSaveImage())
        {
            // When the VO says the image is not to be saved, nothing is converted and the result
            // is false.
            return false;
        }

        // Return true if saved the image.
        Optional<BufferedImage> image = getBufferedImageFromIVideoPicture(picture);
        return image.isPresent() && ImageUtilities.saveImage(
                image.get(),
                saveImageVO);
    }

    /** Private Methods **/

    /**
     * Safely deletes a ref-counted object.
     * @param refCounted the ref-counted object to delete if not null.
     */
    private static void safeDelete(RefCounted refCounted)
    {
        // A null argument is ignored, so callers can pass pictures or resamplers that were never
        // created.
        if (refCounted != null)
        {
            refCounted.delete();
        }
    }

}
