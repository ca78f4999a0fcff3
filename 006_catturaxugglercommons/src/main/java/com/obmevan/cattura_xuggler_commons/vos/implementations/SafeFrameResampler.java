/*
 * Converts video pictures of any size and pixel format into a single output picture with a
 * configured size and format. It keeps one Xuggler IVideoResampler for each distinct input shape
 * it has seen. resample() validates the input, keeps the current resampler while the input shape
 * matches it, and otherwise looks up or creates one. It then calls the active ResampleFn, which is
 * either the real conversion or a stub that returns false while paused or closed. Changing size or
 * format replaces the output picture and rebuilds every cached resampler. After a true result, the
 * output is read through getOutput or one of the copy methods.
 */
package com.obmevan.cattura_xuggler_commons.vos.implementations;

import com.obmevan.cattura_commons.interfaces.IPausable;
import com.obmevan.cattura_commons.utilities.validators.NumericalValidator;
import com.obmevan.cattura_xuggler_commons.properties.XugglerConfiguration;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

public class SafeFrameResampler implements IPausable
{
    // Self Reference
    public static final String NAME = SafeFrameResampler.class.getName();
    public static final Logger LOGGER = Logger.getLogger(SafeFrameResampler.NAME);

    // Locks
    private final Object OUTPUT_LOCK = new Object();
    private final Object RESAMPLER_LOCK = new Object();

    // Outputs
    private int _outputWidth;
    /**
     * Both stay 0 under the pixel-format-only constructor until updateSize sets them.
     */
    private int _outputHeight;
    private IPixelFormat.Type _outputPixelType;

    // Output Frame
    private IVideoPicture _outputPicture;

    // Resampler
    private IVideoResampler _resampler;

    // All Resamplers
    private final List<IVideoResampler> _resamplers;

    // Default Resample Fn.
    private ResampleFn _resamplerFn;

    /**
     * Copies only the template's width, height and pixel type; the template itself is not kept.
     */
    public SafeFrameResampler(
            final IVideoPicture $outPictureTemplate)
    {
        this(
                $outPictureTemplate.getWidth(),
                $outPictureTemplate.getHeight(),
                $outPictureTemplate.getPixelType());
    }

    /**
     * Size is set without a rebuild, then the format call builds the output picture once with both
     * values. DefaultResamplerFn is a field initializer, so it already exists when the last line
     * installs it.
     */
    public SafeFrameResampler(
            final int $outputWidth,
            final int $outputHeight,
            final IPixelFormat.Type $outputPixelFormat)
    {
        this._resamplers = new ArrayList<>();
        this._resamplerFn = ResampleFn.option;

        this.updateSize($outputWidth, $outputHeight, false);
        this.updatePixelFormat($outputPixelFormat, true);
        this._resamplerFn = this.DefaultResamplerFn;
    }

    /**
     * No size is given and the stub function stays installed, so resample() returns false until
     * resumeProcessing() is called.
     */
    public SafeFrameResampler(
            final IPixelFormat.Type $outputPixelFormat)
    {
        this._resamplers = new ArrayList<>();
        this._resamplerFn = ResampleFn.option;

        this.updatePixelFormat($outputPixelFormat);
    }

    /**
     *
     * @param $inputPicture Input picture
     *
     * @return Returns true if the input picture was resampled into a complete
     *       output picture of the expected format.
     */
    public boolean resample(
            final IVideoPicture $inputPicture)
    {
        // Incomplete input is rejected before any resampler lookup or creation.
        if (!MediaDataUtils.VideoPicture.Validate.assureComplete($inputPicture))
        {
            return false;
        }
        else if ((this._resampler == null) || !this.isSameAsExpectedInputPicture($inputPicture))
        {
            // If a resampler cannot be made, _resampler stays null and the next call tries again.
            this._resampler = this.findResamplerWithInputPicture($inputPicture, true);
            if (this._resampler == null)
            {
                return false;
            }
        }

        // While paused or closed this returns false and leaves the output picture untouched.
        return this._resamplerFn.resample($inputPicture);
    }

    /**
     * Both pause and resume return true, because neither function reference is null.
     */
    public boolean pauseProcessing()
    {
        this._resamplerFn = ResampleFn.option;
        return this._resamplerFn != null;
    }

    public boolean resumeProcessing()
    {
        this._resamplerFn = this.DefaultResamplerFn;
        return this._resamplerFn != null;
    }

    /**
     * The public overloads always rebuild the output picture and the cached resamplers when the
     * value is accepted.
     */
    public void updateSize(
            final int $outputWidth,
            final int $outputHeight)
    {
        this.updateSize($outputWidth, $outputHeight, true);
    }

    public void updatePixelFormat(
            final IPixelFormat.Type $outputPixelFormat)
    {
        this.updatePixelFormat($outputPixelFormat, true);
    }

    /**
     * Only disables resampling; native pictures and resamplers are kept until delete().
     */
    public void close()
    {
        this._resamplerFn = ResampleFn.option;
    }

    /**
     * Frees the output picture and every cached resampler, leaving width and height at -1 and the
     * format null.
     */
    public void delete()
    {
        this.close();

        synchronized (this.OUTPUT_LOCK)
        {
            if (this._outputPicture != null)
            {
                this._outputPicture.delete();
            }
        }

        this._outputWidth = -1;
        this._outputHeight = -1;
        this._outputPixelType = null;

        this._outputPicture = null;
        this._resampler = null;
        for (final IVideoResampler resampler : this._resamplers)
        {
            resampler.delete();
        }
        this._resamplers.clear();
    }

    public int getOutputWidth()
    {
        return this._outputWidth;
    }

    public int getOutputHeight()
    {
        return this._outputHeight;
    }

    public IPixelFormat.Type getOutputPixelType()
    {
        return this._outputPixelType;
    }

    public IVideoResampler getCurrentResampler()
    {
        return this._resampler;
    }

    /**
     * Returns the live internal list, so changes made through it alter the cache.
     */
    public List<IVideoResampler> getResamplers()
    {
        return this._resamplers;
    }

    /**
     * The shared picture is overwritten by the next resample() and deleted when the output is
     * rebuilt or delete() runs.
     */
    public IVideoPicture getOutput()
    {
        synchronized (this.OUTPUT_LOCK)
        {
            return this._outputPicture;
        }
    }

    /**
     * Needs an existing output picture; it returns another reference to the same picture data.
     */
    public IVideoPicture getOutputShallowCopy()
    {
        synchronized (this.OUTPUT_LOCK)
        {
            return this._outputPicture.copyReference();
        }
    }

    /**
     * Builds a new picture from the current output, so later resamples do not overwrite it.
     */
    public IVideoPicture getOutputDeepCopy()
    {
        synchronized (this.OUTPUT_LOCK)
        {
            return IVideoPicture.make(this._outputPicture);
        }
    }

    private void updateSize(
            final int $outputWidth,
            final int $outputHeight,
            final boolean $updateOutput)
    {
        // Values that NumericalValidator.isPositive rejects leave the size unchanged and trigger
        // no rebuild.
        if (!NumericalValidator.isPositive(new int[]{$outputWidth, $outputHeight}))
        {
            SafeFrameResampler.LOGGER.warning("Can't updateSize because one of the width, height values is negative.");
            return;
        }

        synchronized (this.OUTPUT_LOCK)
        {
            if (NumericalValidator.isEqual(new int[]{$outputWidth, $outputHeight, this._outputWidth, this._outputHeight}))
            {
                SafeFrameResampler.LOGGER.warning("Can't updateSize because width, height are equal to the target width, height.");
                return;
            }

            this._outputWidth = $outputWidth;
            this._outputHeight = $outputHeight;
        }

        // Passing false lets the constructor set size and format before a single rebuild.
        if ($updateOutput)
        {
            this.updateOutput();
        }
    }

    private void updatePixelFormat(
            IPixelFormat.Type $outputPixelType,
            final boolean $updateOutput)
    {
        if ($outputPixelType == null)
        {
            // A null format falls back to the configured default instead of being stored.
            $outputPixelType = XugglerConfiguration.DEFAULT_PIXEL_FORMAT;
        }

        synchronized (this.OUTPUT_LOCK)
        {
            // Setting the same format again does nothing and rebuilds nothing.
            if (this._outputPixelType == $outputPixelType)
            {
                SafeFrameResampler.LOGGER.warning("Can't updatePixelFormat because the new PixelFormat is the same as the old PixelFormat.");
                return;
            }

            this._outputPixelType = $outputPixelType;
        }

        if ($updateOutput)
        {
            this.updateOutput();
        }
    }

    private void updateOutput()
    {
        synchronized (this.OUTPUT_LOCK)
        {
            // With an invalid size or format, neither the output picture nor the resamplers are
            // replaced.
            if (!MediaDataUtils.VideoPicture.Validate.isValid(this._outputWidth, this._outputHeight, this._outputPixelType))
            {
                return;
            }
            else if (this._outputPicture != null)
            {
                // The old native picture is deleted before it is replaced.
                this._outputPicture.delete();
            }

            this._outputPicture = IVideoPicture.make(
                    this._outputPixelType,
                    this._outputWidth,
                    this._outputHeight);
        }

        IVideoResampler oldResampler;
        int inputWidth, inputHeight;
        IPixelFormat.Type inputPixelFormat;

        // Rebuild every resampler for the new output, keeping its input format
        for (final ListIterator<IVideoResampler> iter = this._resamplers.listIterator(); iter.hasNext();)
        {
            oldResampler = iter.next();

            // The input shape is read before delete(), which frees the old resampler.
            inputWidth = oldResampler.getInputWidth();
            inputHeight = oldResampler.getInputHeight();
            inputPixelFormat = oldResampler.getInputPixelFormat();
            oldResampler.delete();
            final IVideoResampler rebuilt = IVideoResampler.make(
                    this._outputWidth, this._outputHeight, this._outputPixelType,
                    inputWidth, inputHeight, inputPixelFormat);

            // Redirects the current pointer so resample() never uses the deleted resampler; a
            // failed rebuild leaves it null, forcing a fresh lookup.
            if (this._resampler == oldResampler)
            {
                this._resampler = rebuilt;
            }

            if (rebuilt != null)
            {
                iter.set(rebuilt);
            }
            else
            {
                // A failed rebuild drops its entry through the iterator, so the loop stays valid.
                iter.remove();
            }
        }
    }

    /**
     * Finding an existing resampler that has the same input/output requirements
     * as the one that you're providing. If there isn't one, then you generate
     * one and add it to the internal list of resamplers.
     *
     * @param $newPicture <code>IVideoPicture</code>
     * @param $createResamplerIfItDoesntExist <b>true</b>, if a resampler should be
     *        created if it didn't already exist; <b>false</b>, if you don't
     *        want to create a resampler.
     *
     * @return the matching or newly created resampler, or <b>null</b> if there
     *         is none.
     */
    public IVideoResampler findResamplerWithInputPicture(
            final IVideoPicture $newPicture,
            final boolean $createResamplerIfItDoesntExist)
    {
        if ($newPicture == null)
        {
            SafeFrameResampler.LOGGER.warning("Cannot find resampler because new picture is null.");
            return null;
        }

        // The first resampler whose input width, height and format all match wins. Outputs are not
        // compared, because every cached resampler targets the current output.
        for (final IVideoResampler resampler : this._resamplers)
        {
            if (isSameAsExpectedInputPicture($newPicture, resampler))
            {
                return resampler;
            }
        }

        if (!$createResamplerIfItDoesntExist)
        {
            return null;
        }

        // Built for the current output settings; a null result is returned without being cached.
        final IVideoResampler newResampler = IVideoResampler.make(
                this._outputWidth,
                this._outputHeight,
                this._outputPixelType,
                $newPicture.getWidth(),
                $newPicture.getHeight(),
                $newPicture.getPixelType());

        if (newResampler != null)
        {
            this._resamplers.add(newResampler);
        }

        return newResampler;
    }

    public boolean isSameAsOutputPicture(
            final IVideoPicture $frame)
    {
        return ($frame.getWidth() == this._outputWidth) &&
                ($frame.getHeight() == this._outputHeight) &&
                ($frame.getPixelType() == this._outputPixelType);
    }

    public boolean isSameAsExpectedInputPicture(
            final IVideoPicture $frame)
    {
        return isSameAsExpectedInputPicture($frame, this._resampler);
    }

    /**
     * The resampler must be non-null; the three input fields must all equal the frame's.
     */
    private static boolean isSameAsExpectedInputPicture(
            final IVideoPicture $frame,
            final IVideoResampler $resampler)
    {
        return ($frame.getWidth() == $resampler.getInputWidth()) &&
                ($frame.getHeight() == $resampler.getInputHeight()) &&
                ($frame.getPixelType() == $resampler.getInputPixelFormat());
    }

    /**
     * The active function is swapped by pause, resume and close, so resample() needs no paused
     * flag.
     */
    private static interface ResampleFn
    {
        /**
         * Always returns false, for the paused and closed states.
         */
        static final ResampleFn option = new ResampleFn()
        {
            @Override
            public boolean resample(
                    final IVideoPicture $videoPicture)
            {
                return false;
            }
        };

        boolean resample(IVideoPicture $videoPicture);
    }

    private final ResampleFn DefaultResamplerFn = new ResampleFn()
    {
        @Override
        public boolean resample(final IVideoPicture $inputPicture)
        {
            // Writes into the shared output picture; a negative result from the native resample
            // counts as failure. resample() has already set _resampler.
            if (SafeFrameResampler.this._resampler.resample(
                    SafeFrameResampler.this._outputPicture,
                    $inputPicture) < 0)
            {
                SafeFrameResampler.LOGGER.warning("Frame failed to resample.");
                return false;
            }

            // Rejects a result whose size or format differs from the configured output.
            if (!SafeFrameResampler.this.isSameAsOutputPicture(
                    SafeFrameResampler.this._outputPicture))
            {
                SafeFrameResampler.LOGGER.warning("Frame failed to resample because it isn't correct as the desired output.");
                return false;
            }

            // Succeeds only when the output picture is complete for the configured format, width
            // and height.
            return MediaDataUtils.VideoPicture.Validate.assureComplete(
                    SafeFrameResampler.this._outputPicture,
                    SafeFrameResampler.this._outputPixelType,
                    SafeFrameResampler.this._outputWidth,
                    SafeFrameResampler.this._outputHeight);
        }
    };
}
