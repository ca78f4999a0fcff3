/*
 * Decides how video pictures relate to IVideoResampler instances by comparing a picture's
 * completeness, width, height and pixel format against a resampler's input or output settings. A
 * picture qualifies as resampler input only when it matches the resampler's input settings, and it
 * needs resampling only when it does not already match the output. These checks drive selecting a
 * resampler from a collection by input match, and rebuilding resamplers with new output settings
 * while keeping their input settings. The Safe variants return false on null arguments instead of
 * calling into the objects.
 */
package com.obmevan.cattura_xuggler_commons.utilities;

import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.google.common.base.Optional;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

@SuppressWarnings("restriction") public final
class ResamplerUtils {
    private ResamplerUtils() { /* pass */ }

    public final static String NAME =
        ResamplerUtils.class.getSimpleName();

    public final static Logger LOGGER =
        Logger.getLogger(NAME);

    public static
    boolean isSameAsInputSafe(IVideoPicture picture,
                              IVideoResampler resampler) {

        // Short-circuit evaluation means a null picture or resampler gives false without touching
        // either object.
        return picture != null && resampler != null &&
            isSameAsInput(picture, resampler);
    }

    public static
    boolean isSameAsInput(IVideoPicture picture,
                          IVideoResampler resampler) {

        return isSameAsInput(
            picture,
            resampler.getInputWidth(),
            resampler.getInputHeight(),
            resampler.getInputPixelFormat());
    }
    
    public static
    boolean isSameAsInput(IVideoPicture picture,
                          int width,
                          int height,
                          IPixelFormat.Type type) {

        // An incomplete picture never matches, even when its dimensions and format agree.
        return picture.isComplete() &&
            MediaDataUtils.VideoPicture.Validate.isEqual(picture, width, height, type);
    }

    public static
    boolean isSameAsOutputSafe(IVideoPicture picture,
                               IVideoResampler resampler) {

        return picture != null && resampler != null &&
            isSameAsOutput(picture, resampler);
    }

    public static
    boolean isSameAsOutput(IVideoPicture picture,
                           IVideoResampler resampler) {

        // This overload already returns false for a null picture, a null resampler or an
        // incomplete picture before it reads the resampler's output settings.
        return picture != null && resampler != null &&
            picture.isComplete() &&
            isSameAsOutput(
                picture,
                resampler.getOutputWidth(),
                resampler.getOutputHeight(),
                resampler.getOutputPixelFormat());
    }

    public static
    boolean isSameAsOutput(IVideoPicture picture,
                           int width,
                           int height,
                           IPixelFormat.Type type) {

        return picture.isComplete() &&
            MediaDataUtils.VideoPicture.Validate.isEqual(picture, width, height, type);
    }

    public static
    boolean canAndNeedsToResample(IVideoPicture picture,
                                  IVideoResampler resampler) {

        // Both arguments must be non-null, because the input check reads the resampler directly.
        // For example, a complete 640x480 YUV420P picture and a resampler taking 640x480 YUV420P
        // to 320x200 gives true. If that resampler's output were also 640x480 YUV420P, the result
        // would be false.
        return isSameAsInput(picture, resampler) &&
            !isSameAsOutput(picture, resampler);
    }

    public static
    Optional<IVideoResampler> findResamplerWithInputPicture(
            final IVideoPicture input,
            final Collection<IVideoResampler> resamplers) {

        if (input == null) {
            LOGGER.warning(
                "Cannot find resampler because new picture is null.");

            return Optional.absent();
        }

        // The first resampler in iteration order whose input settings match wins, and later
        // matches are ignored. The collection itself must not be null.
        for (IVideoResampler resampler : resamplers) {
            if (isSameAsInput(input, resampler)) {
                return Optional.fromNullable(resampler);
            }
        }

        return Optional.absent();
    }

    public static
    List<IVideoResampler> updateResamplersOutputTo(final int outputWidth,
                                                   final int outputHeight,
                                                   final IPixelFormat.Type outputPixelType,
                                                   IVideoResampler... resamplers) {

        // Arrays.asList wraps the varargs array, so the list overload below does the work.
        return updateResamplersOutputTo(outputWidth,
            outputHeight,
            outputPixelType,
            Arrays.asList(resamplers));
    }

    public static
    List<IVideoResampler> updateResamplersOutputTo(final int outputWidth,
                                                   final int outputHeight,
                                                   final IPixelFormat.Type outputPixelType,
                                                   List<IVideoResampler> inputResamplers) {

        // Invalid output settings return the caller's list unchanged, and none of its resamplers
        // are deleted.
        if (!MediaDataUtils.VideoPicture.Validate.isValid(outputWidth, outputHeight, outputPixelType)) {
            return inputResamplers;
        }

        List<IVideoResampler> resamplers = new ArrayList<>();

        for (IVideoResampler resampler : inputResamplers) {
            int inputWidth = resampler.getInputWidth();
            int inputHeight = resampler.getInputHeight();
            IPixelFormat.Type inputPixelFormatType = resampler.getInputPixelFormat();

            // The old resampler is freed right after its input settings are read. After this
            // method returns, callers must use only the returned list and never the resamplers
            // they passed in.
            resampler.delete();

            // IVideoResampler.make takes the output settings first and the input settings second.
            // The new resampler keeps the old input and uses the requested output, and the
            // returned list preserves the original order.
            resampler = IVideoResampler.make(
                outputWidth,
                outputHeight,
                outputPixelType,
                inputWidth,
                inputHeight,
                inputPixelFormatType);

            resamplers.add(resampler);
        }

        return resamplers;
    }
}
