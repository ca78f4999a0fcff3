/*
 * Converts incoming video frames to one fixed output size and pixel format, keeping a native
 * resampler for each input format it has seen so that frames of different shapes can be mixed.
 * resample checks the input, then picks or builds the matching resampler through
 * returnResamplerWithInputPicture. It then hands off to the active resampling step, which writes
 * into a single shared output picture and checks the result. Changing the size or pixel format
 * rebuilds that picture and every cached resampler. Pausing or closing swaps in a step that
 * rejects every frame, and clear also frees the native objects and resets the output settings.
 */
package com.obmevan.cattura_xuggler_commons.vos.implementations;

import com.obmevan.cattura_commons.interfaces.IClearClosable;
import com.obmevan.cattura_commons.interfaces.IPausable;
import com.obmevan.cattura_commons.utilities.validators.NumericalValidator;
import com.obmevan.cattura_xuggler_commons.properties.XugglerConfiguration;
import com.obmevan.cattura_xuggler_commons.utilities.ResamplerUtils;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.google.common.base.Optional;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;

import java.util.ArrayList;
import java.util.logging.Logger;

public final class XugglerSafeVideoResamplerCache
        implements IPausable, IClearClosable {

    public final static String NAME =
            XugglerSafeVideoResamplerCache.class.getName();

    public final static Logger LOGGER =
            Logger.getLogger(NAME);

    /**
     * The strategy for the final resampling step; pausing and resuming just swap the instance held
     * in _resamplerFn, leaving the cached resamplers alone.
     */
    private interface ResamplerFn {

        /**
         * The no-op step used while paused or closed: it leaves the output picture untouched and
         * reports failure, so resample returns false for every frame.
         */
        final static ResamplerFn option = new ResamplerFn() {
            @Override
            public final boolean resample(IVideoPicture frame) {
                return false;
            }
        };


        public boolean resample(IVideoPicture inpPicture);
    }

    /**
     * The active step resamples into the shared _outputPicture using whichever resampler resample
     * has just selected, so _resampler must be non-null when it runs.
     */
    private final ResamplerFn DefaultResamplerFn = new ResamplerFn() {
        @Override
        public boolean resample(IVideoPicture inpPicture) {

            // A negative return from the native resampler signals failure.
            if (_resampler.resample(_outputPicture,
                    inpPicture) < 0) {
                LOGGER.warning("Frame failed to resample.");
                return false;
            }

            // Even a successful call is rejected unless the written picture has exactly the
            // configured width, height and pixel type.
            if (!isSameAsOutputPicture(_outputPicture)) {
                LOGGER.warning("Frame failed to resample because it isn't correct as the desired output.");
                return false;
            }

            return MediaDataUtils.VideoPicture.Validate.assureComplete(_outputPicture, _outputPixelType, _outputWidth, _outputHeight);
        }
    };

    /**
     * OUTPUT_PICTURE_LOCK guards creating, deleting and reading _outputPicture;
     * OUTPUT_TEMPLATE_LOCK guards the compare-and-set of the output width, height and pixel type.
     */
    private final Object
            OUTPUT_PICTURE_LOCK=new Object(),
            OUTPUT_TEMPLATE_LOCK=new Object(),
            RESAMPLER_LOCK=new Object();

    /**
     * The target output size stays 0 when the cache is built from a pixel format alone, and
     * becomes -1 after clear.
     */
    private int
    _outputWidth,
            _outputHeight;

    private IPixelFormat.Type _outputPixelType;

    private IVideoPicture _outputPicture;

    /**
     * Either null or one of the entries in _resamplers, which is why updateOutput replaces it
     * together with its list entry.
     */
    private IVideoResampler _resampler;

    /**
     * Each entry is searched for by input format before a new one is added, and all of them
     * produce the current output format; each is a native object released with delete.
     */
    private final ArrayList<IVideoResampler>
            _resamplers=new ArrayList<IVideoResampler>();

    /**
     * Starts as the no-op step; only the constructors that fix a full output size switch it to the
     * active step.
     */
    private ResamplerFn _resamplerFn=ResamplerFn.option;

    public XugglerSafeVideoResamplerCache(IVideoPicture outPictureTemplate) {
        this(outPictureTemplate.getWidth(), outPictureTemplate.getHeight(), outPictureTemplate.getPixelType());
    }

    public XugglerSafeVideoResamplerCache(int outputWidth, int outputHeight, IPixelFormat.Type outputPixelFormat) {

        // The size is stored without a rebuild, so the output is built once, by updatePixelFormat,
        // after both settings are in place.
        updateSize(outputWidth, outputHeight, false);
        updatePixelFormat(outputPixelFormat, true);

        this._resamplerFn = this.DefaultResamplerFn;

    }


    /**
     * Leaves processing paused and the size at 0, so resumeProcessing must be called before
     * resample can return true, and updateSize sets a real size.
     */
    public XugglerSafeVideoResamplerCache(IPixelFormat.Type outputPixelFormat) {
        updatePixelFormat(outputPixelFormat);
    }

    /**
     * Returns true, since the assigned step is never null.
     */
    @Override
    public boolean pauseProcessing() {
        this._resamplerFn = ResamplerFn.option;
        return this._resamplerFn != null;
    }

    /**
     * Restores the active step; cached resamplers and the output picture are kept as they were.
     */
    @Override
    public boolean resumeProcessing() {
        this._resamplerFn = this.DefaultResamplerFn;
        return this._resamplerFn != null;
    }

    public void updateSize(int outputWidth, int outputHeight) {
        updateSize(outputWidth, outputHeight, true);
    }

    public void updatePixelFormat(IPixelFormat.Type outputPixelFormat) {
        updatePixelFormat(outputPixelFormat, true);
    }

    /**
     * Stops the processing.
     * <p/>
     * does not clear.
     */
    @Override
    public void close() {
        // Installs the no-op step; resumeProcessing reverses it.
        this._resamplerFn = ResamplerFn.option;
    }

    /**
     * Unlike close, clear releases the native objects and resets the output settings to -1 and
     * null; resample then returns false until resumeProcessing is called.
     */
    @Override
    public void clear() {

        // pauses the processing.
        close();

        synchronized (OUTPUT_PICTURE_LOCK) {

            if(_outputPicture!=null)
                _outputPicture.delete();
        }

        _outputWidth=-1;
        _outputHeight=-1;

        _outputPixelType=null;

        _outputPicture=null;

        _resampler=null;

        // Every cached resampler, including the one _resampler pointed to, is deleted before the
        // list is emptied.
        for (IVideoResampler resampler : _resamplers)
            resampler.delete();
        _resamplers.clear();
    }

    public int getOutputWidth() {
        return _outputWidth;
    }

    public int getOutputHeight() {
        return _outputHeight;
    }

    public IPixelFormat.Type getOutputPixelType() {
        return _outputPixelType;
    }

    public IVideoResampler getCurrentResampler() {
        return _resampler;
    }

    /**
     * Returns the live list, so changes made through it alter the cache itself.
     */
    public ArrayList<IVideoResampler> getResamplers() {
        return _resamplers;
    }

    /*
     * Gets the output video picture.
     */
    public IVideoPicture getOutputVideoPicture() {
        // locking this because the output picture can be written to during its load;
        synchronized (OUTPUT_PICTURE_LOCK) {
            // The returned picture is the shared buffer that the next successful resample
            // overwrites, and that clear or a format change deletes.
            return _outputPicture;
        }
    }

    /*
     * Gets a reference semantics copy of the output video picture.
     */
    public IVideoPicture getOutputVideoPictureShallowCopy() {
        // locking this because the output picture can be written to during its load;
        synchronized (OUTPUT_PICTURE_LOCK) {
            // Requires an output picture to exist, which is not the case after clear.
            return _outputPicture.copyReference();
        }
    }

    /*
     * Gets a value semantics copy of the output video picture.
     */
    public IVideoPicture getOutputVideoPictureDeepCopy() {
        synchronized (OUTPUT_PICTURE_LOCK) {
            return IVideoPicture.make(_outputPicture);
        }
    }

    /**
     * A size failing the positivity check is ignored with a warning, as is a size the validator
     * finds equal to the current one, so no rebuild happens and the existing resamplers are kept.
     */
    private void updateSize(int outputWidth, int outputHeight, boolean updateOutput) {

        if (!NumericalValidator.isPositive(outputWidth, outputHeight)) {
            LOGGER.warning("Can't updateSize because one of the width, height values is negative.");
            return;
        }

        synchronized (OUTPUT_TEMPLATE_LOCK) {

            if (NumericalValidator.isEqual(outputWidth, outputHeight, _outputWidth, _outputHeight)) {
                LOGGER.warning("Can't updateSize because width, height are equal to the target width, height.");
                return;
            }

            _outputWidth = outputWidth;
            _outputHeight = outputHeight;
        }

        if (updateOutput) {
            this.updateOutput();
        }
    }

    private void updatePixelFormat(IPixelFormat.Type outputPixelType, boolean updateOutput) {

        // A null format falls back to the configured default rather than clearing the setting.
        if (outputPixelType == null)
            outputPixelType = XugglerConfiguration.DEFAULT_PIXEL_FORMAT;

        synchronized (OUTPUT_TEMPLATE_LOCK) {

            // Pixel types are enum constants, so identity comparison is enough; an unchanged
            // format skips the rebuild.
            if (_outputPixelType == outputPixelType) {
                LOGGER.warning("Can't updatePixelFormat because the new PixelFormat is the same as the old PixelFormat.");
                return;
            }

            _outputPixelType = outputPixelType;
        }

        if (updateOutput) {
            this.updateOutput();
        }
    }

    /**
     * Rebuilds everything that depends on the output settings; if they do not form a valid picture
     * it returns at once, leaving the old picture and resamplers in place.
     */
    private void updateOutput() {

        synchronized (OUTPUT_TEMPLATE_LOCK) {

        }

        synchronized (OUTPUT_PICTURE_LOCK) {

            if (!MediaDataUtils.VideoPicture.Validate.isValid(_outputWidth, _outputHeight, _outputPixelType)) {
                return;
            }

            // The old native picture is released before its replacement is made.
            if (_outputPicture != null) {
                _outputPicture.delete();
            }

            _outputPicture =
                    IVideoPicture.make(_outputPixelType, _outputWidth, _outputHeight);
        }

        // replaces every cached resampler with one targeting the new output
        for(int i = 0; i < _resamplers.size(); i++) {

            IVideoResampler resampler = _resamplers.get(i);

            // The input settings are read before delete, because the old resampler is not used
            // afterwards.
            int inputWidth = resampler.getInputWidth(),
                    inputHeight = resampler.getInputHeight();

            IPixelFormat.Type inputPixelFormat = resampler.getInputPixelFormat();

            resampler.delete();

            // Example: a resampler for 640x480 input becomes, after updateSize(320, 240), a new
            // one taking the same 640x480 input to 320x240 in the current output pixel type.
            IVideoResampler newResampler = IVideoResampler.make(
                    _outputWidth,
                    _outputHeight,
                    _outputPixelType,
                    inputWidth,
                    inputHeight,
                    inputPixelFormat);

            _resamplers.set(i, newResampler);

            // Without this, resample would go on using the deleted resampler whenever the input
            // format stays unchanged.
            if (_resampler == resampler)
                _resampler = newResampler;
        }
    }

    /**
     * Matches a cached resampler to the picture through ResamplerUtils; only when none matches and
     * creation is allowed is one built from the output settings and the picture's own settings.
     * Returns null when nothing matches and creation is off.
     */
    public IVideoResampler returnResamplerWithInputPicture(IVideoPicture newPicture, boolean createResamplerIfItDoesntExist) {

        Optional<IVideoResampler>
                resampler = ResamplerUtils.findResamplerWithInputPicture(newPicture, _resamplers);

        if(!resampler.isPresent()&&createResamplerIfItDoesntExist) {

            IVideoResampler newResampler =
                    IVideoResampler.make(_outputWidth, _outputHeight, _outputPixelType, newPicture.getWidth(),
                            newPicture.getHeight(), newPicture.getPixelType());
            // A resampler that could not be made, for example before the output size is set, is
            // not cached.
            if (newResampler != null)
                this._resamplers.add(newResampler);
            return newResampler;
        }

        return resampler.orNull();
    }

    public boolean resample(IVideoPicture inpPicture) {

        // Input that fails the completeness check is rejected before any resampler is chosen or
        // created.
        if(!MediaDataUtils.VideoPicture.Validate.assureComplete(inpPicture))
            return false;

        // The lookup is skipped while frames keep the current resampler's input format, so a
        // steady stream reuses it without searching the list; a format change triggers a lookup or
        // a new resampler.
        if(_resampler==null||!isSameAsExpectedInputPicture(inpPicture)) {

            _resampler=returnResamplerWithInputPicture(inpPicture, true);

            if(_resampler==null)
                return false;
        }

        // Even when a resampler was found or created, the result is false while paused or closed.
        return _resamplerFn.resample(inpPicture);
    }

    /**
     * All three settings must match exactly; the active step uses this to verify the resampled
     * output.
     */
    public boolean isSameAsOutputPicture(IVideoPicture frame) {
        return frame.getWidth() == _outputWidth && frame.getHeight() == _outputHeight && frame.getPixelType() == _outputPixelType;
    }

    public boolean isSameAsExpectedInputPicture(IVideoPicture frame) {
        return ResamplerUtils.isSameAsInput(frame, _resampler);
    }

}
