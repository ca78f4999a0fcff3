package com.obmevan.cattura_xuggler_commons.helpers;

import com.obmevan.cattura_commons.interfaces.IClearClosable;
import com.obmevan.cattura_commons.vos.data_structures.Reference;
import com.obmevan.cattura_xuggler_commons.utilities.ResamplerUtils;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for performing resampling operations on IVideoPicture's. 
 */
public interface Resampler extends IClearClosable
{
    /**
     * Arguments are given source first, target second; an implementation reports success as true.
     */
    boolean resample(final IVideoPicture $sourcePicture, final IVideoPicture $targetPicture);

    void updateOutput(IVideoPicture $outputPicture);

    void updateOutput(int $outputWidth, int $outputHeight, IPixelFormat.Type $outputPixelType);

    int getInputWidth();

    int getInputHeight();

    IPixelFormat.Type getInputPixelType();

    int getOutputWidth();

    int getOutputHeight();

    IPixelFormat.Type getOutputPixelType();

    List<Resampler.Listener> getListeners();

    /**
     * Return value mirrors the underlying collection add; in SingleUse a null listener is stored
     * as Listener.option.
     */
    boolean addListener(final Resampler.Listener $listener);

    public static interface Listener
    {

        /**
         * Called before converting; false means the pictures did not qualify and no completion
         * event follows.
         */
        void onResampleAttempt(final boolean $willResample);

        /**
         * Called only after an attempt that went ahead, with the target picture whether or not it
         * passed.
         */
        void onResampleComplete(final boolean $wasSuccessful, final IVideoPicture $resampledPicture);

        /**
         * Forwards every event to all registered listeners.
         */
        public static final class Listing implements Resampler.Listener
        {
            /**
             * A plain ArrayList, returned directly by getListeners, so callers can change the
             * registration list.
             */
            private final List<Listener> _listeners = new ArrayList<>();

            @Override
            public void onResampleAttempt(final boolean $willResample)
            {
                // Listeners are notified in the order they were added.
                for(final Listener listener : this._listeners) {
                    listener.onResampleAttempt($willResample);
                }
            }

            @Override
            public void onResampleComplete(final boolean $wasSuccessful, final IVideoPicture $resampledPicture)
            {
                for(final Listener listener : this._listeners) {
                    listener.onResampleComplete($wasSuccessful, $resampledPicture);
                }
            }

            public List<Resampler.Listener> getListeners()
            {
                return this._listeners;
            }

            public boolean setListener(final Resampler.Listener $listener)
            {
                // Null becomes Listener.option, and duplicates are kept, so one listener added
                // twice is notified twice; ArrayList.add always returns true.
                return this._listeners.add($listener == null ? Listener.option : $listener);
            }
        }

        /**
         * No-op listener used in place of null registrations.
         */
        public static final Listener option = new Listener() 
            {
                @Override
                public final void onResampleAttempt(final boolean $willResample)
                {
                }

                @Override
                public final void onResampleComplete(final boolean $wasSuccessful, final IVideoPicture $resampledPicture)
                {
                }
            };
    }

    /**
     * Owns one native IVideoResampler that it recreates when the output changes and deletes in
     * clear; resample goes through the delegate held by the Reference base.
     */
    public static final class SingleUse extends Reference.Delegate.Default<Resampler.Function.Resample> implements Resampler
    {
        private IVideoResampler _resampler;
        private Resampler.Listener.Listing _listener = new Resampler.Listener.Listing();

        /**
         * Takes only the template's width, height and pixel type; the picture itself is not kept.
         */
        public SingleUse(final IVideoPicture $outPictureTemplate)
        {
            this($outPictureTemplate.getWidth(), $outPictureTemplate.getHeight(), $outPictureTemplate.getPixelType());
        }

        public SingleUse(final int $outputWidth, final int $outputHeight, final IPixelFormat.Type $outputPixelFormat)
        {
            // _resampler is still null here, so this builds one whose input equals the given
            // output.
            updateOutput($outputWidth, $outputHeight, $outputPixelFormat);
            // Field initializers run before the constructor body, so _defaultResampler already
            // exists when passed here.
            update(_defaultResampler);
        }
        
        @Override
        public final boolean resample(final IVideoPicture $sourcePicture, final IVideoPicture $targetPicture)
        {
            // Whatever get() returns does the work.
            return get().resample($sourcePicture, $targetPicture);
        }

        @Override
        public final void updateOutput(final IVideoPicture $picture)
        {
            updateOutput($picture.getWidth(), $picture.getHeight(), $picture.getPixelType());
        }

        /**
         * Recreates the underlying resampler with the new output, keeping the current input.
         */
        @Override
        public final void updateOutput(final int $outputWidth, final int $outputHeight, final IPixelFormat.Type $outputPixelType)
        {
            // Input settings are read before delete(), since the old resampler is released once
            // deleted. The first resampler, built by the constructor, takes the given shape as its
            // input too.
            if (this._resampler == null) {
                // Identity setup: input and output are both the requested shape and format.
                this._resampler = IVideoResampler.make($outputWidth, $outputHeight, $outputPixelType, $outputWidth, $outputHeight, $outputPixelType);
                return;
            }
            final int inputWidth = this._resampler.getInputWidth(),
                      inputHeight = this._resampler.getInputHeight();
            final IPixelFormat.Type inputPixelFormatType = this._resampler.getInputPixelFormat();
            this._resampler.delete();
            // IVideoResampler.make takes output first, then input. Example: an input of 640x480
            // with an output change to 320x240 calls make(320, 240, type, 640, 480, inputType).
            this._resampler = IVideoResampler.make($outputWidth, $outputHeight, $outputPixelType, inputWidth, inputHeight, inputPixelFormatType);
        }

        public final void close()
        {
            // Only the Reference base is cleared here; the native resampler is not deleted.
            super.clear();
        }

        @Override
        public final void clear()
        {
            close();
            // The native resampler is deleted after close, so this object must not resample again
            // afterwards.
            this._resampler.delete();
        }
        
        @Override
        public Resampler.Function.Resample getOption()
        {
            // A Resample whose resample always returns false.
            return Resampler.Function.Resample.option;
        }
        
        @Override
        public final int getInputWidth()
        {
            // The getters read the live native resampler, so after updateOutput they report the
            // new output with the old input.
            return this._resampler.getInputWidth();
        }

        @Override
        public final int getInputHeight()
        {
            return this._resampler.getInputHeight();
        }

        @Override
        public final IPixelFormat.Type getInputPixelType()
        {
            return this._resampler.getInputPixelFormat();
        }

        @Override
        public final int getOutputWidth()
        {
            return this._resampler.getOutputWidth();
        }

        @Override
        public final int getOutputHeight()
        {
            return this._resampler.getOutputHeight();
        }

        @Override
        public final IPixelFormat.Type getOutputPixelType()
        {
            return this._resampler.getOutputPixelFormat();
        }

        @Override
        public final List<Resampler.Listener> getListeners()
        {
            return this._listener.getListeners();
        }

        @Override
        public final boolean addListener(final Resampler.Listener $listener)
        {
            return this._listener.setListener($listener);
        }

        // Resamples only when the pictures fit the resampler's input and the result matches its output.
        private final Resampler.Function.Resample _defaultResampler = new Resampler.Function.Resample() 
            {
                @Override
                public final boolean resample(final IVideoPicture $sourcePicture, final IVideoPicture $targetPicture)
                {
                    // Two gates: the target must already have the resampler's output shape, and
                    // the source must fit its input and differ from the output, as judged by
                    // ResamplerUtils.
                    if (ResamplerUtils.isSameAsOutput($targetPicture, SingleUse.this._resampler) == false
                        || ResamplerUtils.canAndNeedsToResample($sourcePicture, SingleUse.this._resampler) == false) {
                        // A skipped attempt reports false and sends no completion event.
                        SingleUse.this._listener.onResampleAttempt(false);
                        return false;
                    }

                    SingleUse.this._listener.onResampleAttempt(true);
                    
                    // The native call takes the target first, then the source, reversed from this
                    // method's parameters.
                    final int resampleResult = SingleUse.this._resampler.resample($targetPicture, $sourcePicture);
                    // A result of zero or less is treated as failure.
                    if (resampleResult <= 0) {
                        SingleUse.this._listener.onResampleComplete(false, $targetPicture);
                        return false;
                    }

                    // Rechecks the target against the output, so a call that returned a positive
                    // result but left a mismatched picture still counts as failure.
                    if(ResamplerUtils.isSameAsOutput($targetPicture, SingleUse.this._resampler) == false) {
                        SingleUse.this._listener.onResampleComplete(false, $targetPicture);
                        return false;
                    }
                    
                    SingleUse.this._listener.onResampleComplete(true, $targetPicture);
                    return true;
                }
            };
    }
    
    final class Listing
    {}
    
    public static interface Function
    {
        public static interface Resample
        {
	    public final Resample option = new Resample()
	    {
		@Override
		public final boolean resample(final IVideoPicture $sourcePicture, final IVideoPicture $targetPicture)
		{
		    // Always declines, so callers using it never get a resampled picture.
		    return false;
		}
	    };

            boolean resample(final IVideoPicture $sourcePicture, final IVideoPicture $targetPicture);
        }
	
    }

    /**
     * Inert Resampler: resampling always fails, sizes are -1 and pixel types null. It still stores
     * listeners, but its own methods never notify them.
     */
    public static final Resampler option = new Resampler() 
	{
	    private Resampler.Listener.Listing _listener = new Resampler.Listener.Listing();
	    
	    @Override
	    public final boolean resample(IVideoPicture $sourcePicture, IVideoPicture $targetPicture)
	    {
		return false;
	    }

	    @Override
	    public final void updateOutput(IVideoPicture $picture)
	    {
	    }

	    @Override
	    public final void updateOutput(int $outputWidth, int $outputHeight, IPixelFormat.Type $outputPixelType)
	    {
	    }

	    public final void close()
	    {
	    }

	    public final void delete()
	    {
	    }

	    public final void clear()
	    {
	    }

	    @Override
	    public final int getInputWidth()
	    {
		// -1 marks that no input shape exists, rather than a real size.
		return -1;
	    }

	    @Override
	    public final int getInputHeight()
	    {
		return -1;
	    }

	    @Override
	    public final IPixelFormat.Type getInputPixelType()
	    {
		return null;
	    }

	    @Override
	    public final int getOutputWidth()
	    {
		return -1;
	    }

	    @Override
	    public final int getOutputHeight()
	    {
		return -1;
	    }

	    @Override
	    public final IPixelFormat.Type getOutputPixelType()
	    {
		return null;
	    }
	    
	    @Override
	    public final List<Listener> getListeners()
	    {
		return this._listener.getListeners();
	    }

	    @Override
	    public final boolean addListener(final Listener $listener)
	    {
		return this._listener.setListener($listener);
	    }
	};
}
