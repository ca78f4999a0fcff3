/*
 * Encodes one audio stream for a Xuggler media writer. pushToFrameBuffer queues incoming packets
 * in the base class's frame buffer, onCycle asks the base class to read the head of that buffer,
 * and unpackAndProcessPacket passes the audio content to whichever encode function _encodeAudioFn
 * currently selects. That selector starts at a no-op and moves to the IMediaWriter path in
 * onStart. The writer path switches it to direct coder-and-container writing after its first
 * successful encode, and onShutdown puts it back to the no-op once it has flushed. Writes to the
 * shared writer or container in this class are made under the muxer lock. Packets are filtered
 * down to content whose channels, sample rate and sample format match the stream coder.
 */
package com.obmevan.encode.media.xuggler.writer;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.utils.data_structures.Pointer;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.obmevan.share.xuggler_commons.Packets;
import com.xuggle.ferry.IBuffer;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStreamCoder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

final public class AudioStreamCoder extends AbstractStreamCoder implements Runner.Listener
{

    /**
     * Nested interfaces only group the encode contract and its selector keys; Audio has two entry
     * points, one for raw interleaved shorts with a timestamp and one for ready-made
     * IAudioSamples.
     */
    private static interface Fn
    {

        static interface Encode extends Fn
        {

            static interface Audio extends Encode
            {

                /**
                 * Used before onStart and after onShutdown, so any encode attempt in those phases
                 * reports false and writes nothing.
                 */
                public final static Audio noop = new Audio() {

                    @Override
                    public boolean encode(short[] $samples, long $timestamp, TimeUnit $timeUnit)
                    {
                        return false;
                    }

                    @Override
                    public boolean encode(IAudioSamples $samples, boolean $deleteOnCompletion)
                    {
                        return false;
                    }

                };

                boolean encode(short[] $samples, long $timestamp, TimeUnit $timeUnit);

                boolean encode(IAudioSamples $samples, boolean $deleteOnCompletion);

                /**
                 * Keys for _encodeAudioFn: OPTION holds noop, MEDIA_WRITER and DIRECT are
                 * registered in the constructor.
                 */
                static enum TYPE
                {

                    OPTION, MEDIA_WRITER, DIRECT;

                }

            }

        }

    }

    public static final int DEFAULT_FRAME_BUFFER_SIZE = 200;

    /**
     * Wait passed to readHead on each cycle and to readRemaining during shutdown.
     */
    public static final long WAIT_DURATION_FOR_FRAMES_IN_MILLIS = 100l;

    /**
     * Starts keyed to OPTION with noop, so encoding is disabled until onStart selects
     * MEDIA_WRITER.
     */
    private final Pointer.Default<Fn.Encode.Audio.TYPE, Fn.Encode.Audio> _encodeAudioFn = //
    new Pointer.Default<Fn.Encode.Audio.TYPE, Fn.Encode.Audio>(Fn.Encode.Audio.TYPE.OPTION, Fn.Encode.Audio.noop);

    /**
     * Encodes through IMediaWriter. After one successful call it selects DIRECT, so only the first
     * frame after onStart (or a forceEncode) goes through the writer; later frames use
     * DirectEncodeAudioFn.
     */
    private final Fn.Encode.Audio MediaWriterEncodeAudioFn = new Fn.Encode.Audio() {

        @Override
        public boolean encode(final IAudioSamples $samples, final boolean $deleteOnCompletion)
        {
            try
            {
                synchronized (_muxerLock)
                {
                    _mediaWriter.encodeAudio(_streamIndex, $samples);
                }
            }
            catch (Exception $dropFrame)
            {
                // On failure the frame is dropped, but ownership still passes here when requested,
                // so the samples are released before returning false.
                if ($deleteOnCompletion)
                {
                    $samples.delete();
                }
                return false;
            }
            if (isDebug())
            {
                System.err.println("audio_stream_coder::bitrate:" + _coder.getBitRate() + //
                                   ", bitrate tolerance:" + _coder.getBitRateTolerance() + //
                                   ", frameSize: " + _coder.getAudioFrameSize());
            }
            if ($deleteOnCompletion)
            {
                $samples.delete();
            }
            // Switching happens only on success, so a failed writer encode leaves MEDIA_WRITER
            // selected and the next frame tries the writer again.
            _encodeAudioFn.update(Encode.Audio.TYPE.DIRECT);
            return true;
        }

        @Override
        public boolean encode(final short[] $samples, final long $timestamp, final TimeUnit $timeUnit)
        {
            try
            {
                synchronized (_muxerLock)
                {
                    _mediaWriter.encodeAudio(_streamIndex, $samples, $timestamp, $timeUnit);
                }
            }
            catch (Exception $dropFrame)
            {
                return false;
            }
            if (isDebug())
            {
                System.err.println("audio_stream_coder::bitrate:" + _coder.getBitRate() + //
                                   ", bitrate tolerance:" + _coder.getBitRateTolerance() + //
                                   ", frameSize: " + _coder.getAudioFrameSize());
            }
            _encodeAudioFn.update(Encode.Audio.TYPE.DIRECT);
            return true;
        }

    };

    /**
     * Encodes with the stream coder and writes finished packets straight into the writer's
     * container; short arrays are first regrouped into fixed-size chunks by a bounded buffer.
     */
    private final class DirectEncodeAudioFn implements Fn.Encode.Audio
    {

        /**
         * Holds samples across calls, so a call whose input does not fill a chunk emits nothing
         * and its samples lead the next call's first chunk.
         */
        private final PrimitiveStruct.Chunk.Utils.BoundedBuffer.ShortArr _buffer;

        public DirectEncodeAudioFn(final int $bufferSize)
        {
            _buffer = new PrimitiveStruct.Chunk.Utils.BoundedBuffer.ShortArr($bufferSize);
        }

        @Override
        public boolean encode(final short[] $samples, final long $timestamp, final TimeUnit $timeUnit)
        {
            // Null input is rejected before touching the buffer; an empty chunk list from put also
            // yields false.
            if ($samples == null)
            {
                return false;
            }

            // Byte depth is read from the coder once per call and used for every chunk built from
            // this input.
            final int byteDepth = MediaDataUtils.AudioSamples.toByteDepth(_coder.getSampleFormat());
            boolean anySucceeded = false;
            // One call may yield several bounded chunks or none. Each chunk is stamped with the
            // time of its first sample: samples left over from earlier calls come before the
            // timestamp passed in, and each chunk starts where the one before it ends. The result
            // is true if at least one chunk was encoded, and false when nothing was emitted.
            long firstSample = -_buffer.outPosition() / _coder.getChannels();
            // Example at 44100 Hz stereo: if outPosition() reports 200 shorts, firstSample is
            // -100, so the first chunk is stamped 100 * 1_000_000 / 44100 = 2267 microseconds
            // before the given time; after a 2048-short chunk firstSample becomes 924 and the next
            // chunk starts 20952 microseconds after it.
            final List<short[]> boundedSamples = _buffer.put($samples);
            for (final short[] samples : boundedSamples)
            {
                final IAudioSamples audioFrame = MediaDataUtils.AudioSamples.Factory.make(samples, //
                                                                                          _coder.getSampleRate(),//
                                                                                          byteDepth, //
                                                                                          _coder.getChannels(), //
                                                                                          $timeUnit.toMicros($timestamp) + firstSample * 1_000_000L / _coder.getSampleRate(), //
                                                                                          TimeUnit.MICROSECONDS);
                firstSample += samples.length / _coder.getChannels();
                // Calls this class's own IAudioSamples encode, not the selector, and hands over
                // ownership so each chunk frame is deleted after use.
                final boolean wasEncoded = encode(audioFrame, true);
                anySucceeded = anySucceeded || wasEncoded;
            }
            return anySucceeded;
        }

        @Override
        public boolean encode(final IAudioSamples $samples, final boolean $deleteOnCompletion)
        {
            // A frame with zero samples skips the loop and counts as encoded.
            final long numberOfSamples = $samples.getNumSamples();
            for (int consumed = 0; consumed < numberOfSamples;)
            {
                final IPacket packet = IPacket.make();
                try
                {
                    // The coder is fed from the offset consumed and returns how many samples it
                    // took, so one frame can need several calls before all its samples are used.
                    final int result = _coder.encodeAudio(packet, $samples, consumed);
                    // A negative result aborts the whole frame; packets already written for
                    // earlier parts of it stay in the container.
                    if (result < 0)
                    {
                        _logger.severe("Failed to encode audio packet. Dropping it...");
                        if ($deleteOnCompletion)
                        {
                            $samples.delete();
                        }
                        return false;
                    }
                    consumed += result;
                    // The coder may buffer samples without producing output, so only complete
                    // packets are written.
                    if (packet.isComplete())
                    {
                        if (isDebug())
                        {
                            System.err.println(//
                                               "audio_stream_coder::bitrate:" + _coder.getBitRate() + //
                                                               ", bitrate tolerance:" + _coder.getBitRateTolerance() + //
                                                               ", frameSize: " + _coder.getAudioFrameSize());
                            System.err.println(//
                                               "a.w: samp_pts:" + $samples.getPts() + ", pkt_pts:" + packet.getPts() + //
                                                               ", full_pkt:" + packet);
                        }
                        // The container is shared with the other stream coders of the same writer,
                        // hence the muxer lock around each write.
                        synchronized (_muxerLock)
                        {
                            _mediaWriter.getContainer().writePacket(packet);
                        }
                    }
                }
                finally
                {
                    // Each loop iteration makes its own packet, and it is released whether or not
                    // it was written or an exception escapes.
                    if (packet != null)
                    {
                        packet.delete();
                    }
                }
            }
            // The caller decides ownership; unpackAndProcessPacket passes false because the packet
            // holding the samples is released separately.
            if ($deleteOnCompletion)
            {
                $samples.delete();
            }
            return true;
        }

    }

    /**
     * $audioFrameSize sets the chunk size of the direct path's bounded buffer; a null logger is
     * replaced by one named after this class.
     */
    public AudioStreamCoder(final IMediaWriter $writer, //
                            final IStreamCoder $coder, //
                            final int $streamIndex, //
                            final Object $muxerLock, //
                            final int $frameBufferSize, //
                            final int $audioFrameSize,//
                            final Logger $logger,//
                            final XugglerMediaWriter.Listener $listener)
    {
        super($writer, $coder, $streamIndex, $muxerLock, $frameBufferSize, $logger == null ? //
                            Logger.getLogger(AudioStreamCoder.class.getCanonicalName()) : $logger, $listener);

        // Both real encode paths are registered up front so later update calls only switch keys.
        _encodeAudioFn.register(Fn.Encode.Audio.TYPE.MEDIA_WRITER, MediaWriterEncodeAudioFn);
        _encodeAudioFn.register(Fn.Encode.Audio.TYPE.DIRECT, new DirectEncodeAudioFn($audioFrameSize));
    }

    /**
     * Queues a packet for asynchronous encoding and returns whether it was accepted. When it is
     * not accepted, the callback receives the original packet right away, so the caller gets it
     * back on every rejected path.
     */
    @Override
    public boolean pushToFrameBuffer(final Packets $pkt, final Callback<Packets> $callback)
    {
        boolean addedAnythingFromPacket = false;
        String justification = "";
        // Null means no view of the packet matches the coder's format, and the packet is rejected
        // without touching the buffer.
        final MediaData.TYPE validType = filterPrefferedType($pkt);
        if (validType != null)
        {
            if (isDebug())
            {
                Object packet = null;
                switch (validType)
                {
                case AUDIO_BYTE_ARRAY:
                    packet = $pkt.asAudioByteArrayPacket();
                    break;
                case AUDIO_SAMPLES:
                    packet = $pkt.asAudioSamplesPacket();
                    break;
                case AUDIO_SHORT_ARRAY:
                    packet = $pkt.asAudioShortArrayPacket();
                    break;
                default:
                    break;
                }
                _logger.log(Level.INFO, "Incoming audio data: {0}", packet);
            }
            // When copying is enabled only the preferred view is cloned, so later processing sees
            // just that one type.
            PacketWithCallback clone = null;
            if (copyPackets())
            {
                // the copy is released again if the frame buffer rejects it
                clone = new PacketWithCallback($pkt.cloneOnly(false, validType), $callback);
                addedAnythingFromPacket = _frameBuffer.offer(clone);
            }
            else
            {
                addedAnythingFromPacket = _frameBuffer.offer(new PacketWithCallback($pkt, $callback));
            }
            // A rejected clone is released here because nothing else holds it; an uncopied packet
            // is left to the caller through the callback below.
            if (!addedAnythingFromPacket)
            {
                if (clone != null)
                {
                    clone.getPacket().delete();
                }
                justification = "the frame buffer is full";
            }
        }
        else
        {
            justification = "there are no types in the packet that this coder can support";
        }
        if (!addedAnythingFromPacket)
        {
            if (isDebug())
            {
                _logger.log(Level.WARNING, //
                            "Cannot push anything to the audio encoder frame buffer because {0}; will be dropped.", //
                            justification);
            }
            $callback.on($pkt);
        }
        return addedAnythingFromPacket;
    }

    /**
     * Encodes a packet synchronously through the writer path, bypassing the frame buffer, and
     * returns what unpackAndProcessPacket returns.
     */
    public boolean forceEncode(final Packets $packet)
    {
        final MediaData.TYPE validType = filterPrefferedType($packet);
        // The previous key is saved because a successful writer encode switches the selector to
        // DIRECT on its own.
        final Fn.Encode.Audio.TYPE prevType = _encodeAudioFn.getType();
        try
        {
            // Runs on a clone of the preferred view with a no-op callback, so the caller's packet
            // is neither released nor called back by this path.
            _encodeAudioFn.update(Fn.Encode.Audio.TYPE.MEDIA_WRITER);
            return unpackAndProcessPacket($packet.cloneOnly(false, validType), Callback.noop);
        }
        finally
        {
            // restore the previously selected encode function
            _encodeAudioFn.update(prevType);
        }
    }

    /**
     * Registers this object as the runner listener, which is how onStart, onCycle and onShutdown
     * get called.
     */
    public void startup()
    {
        super.startup(this);
    }

    /**
     * Enables encoding: the first frame after start goes through the media writer.
     */
    public void onStart()
    {
        _encodeAudioFn.update(Fn.Encode.Audio.TYPE.MEDIA_WRITER);
    }

    public void onCycle()
    {
        readHead(WAIT_DURATION_FOR_FRAMES_IN_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void onHalt()
    {}

    public void onResume()
    {}

    /**
     * Drains what is left in the frame buffer, writes one silent frame so the coder can emit
     * packets it still holds, then disables encoding and reports the flush to the listener.
     */
    public void onShutdown()
    {
        readRemaining(WAIT_DURATION_FOR_FRAMES_IN_MILLIS, TimeUnit.MILLISECONDS, true);

        // Write empty samples to give encoder the ability to flush while still
        // maintaining timestamp data.
        final long timestampInMicros = elapsedTimestampInMicros(System.nanoTime());
        final int numbChannels = _coder.getChannels();
        final int sampleRate = _coder.getSampleRate();
        final int bitsPerSample = MediaDataUtils.AudioSamples.toBitDepth(_coder.getSampleFormat());
        final int numbSamples = 1024;
        // Example: 2 channels of 16-bit samples give 2 * (16 / 8) * 1024 = 4096 bytes; Java
        // zero-fills the array, so every sample is zero.
        final int bufferSize = (numbChannels * (bitsPerSample / 8)) * numbSamples;
        final byte[] byteBuffer = new byte[bufferSize];
        final int dataLength = byteBuffer.length;
        final IBuffer buffer = IBuffer.make(null, //
                                            byteBuffer, //
                                            0, //
                                            dataLength);

        final IAudioSamples emptySamples = //
        IAudioSamples.make(buffer, numbChannels, _coder.getSampleFormat());
        // Releases this method's reference to the buffer right after the samples are made from it.
        if (buffer != null)
        {
            buffer.delete();
        }
        if (emptySamples != null)
        {
            // Marks all 1024 samples valid and stamps them with the elapsed time now, so the flush
            // frame follows the real audio in time.
            emptySamples.setComplete(true, //
                                     numbSamples, //
                                     sampleRate, //
                                     numbChannels, //
                                     emptySamples.getFormat(), //
                                     timestampInMicros);
            // Goes through the current selector, so the silent frame uses whichever path is active
            // at shutdown, and ownership passes with it.
            encode(emptySamples, true);
        }
        else
        {
            _logger.severe("Could not allocate empty samples. Not writing final audio frame and continuing...");
        }
        // Selecting OPTION after the flush makes every later encode a no-op returning false.
        _encodeAudioFn.update(Fn.Encode.Audio.TYPE.OPTION);
        _hasFlushed = true;
        _listener.onFlush();
    }

    /**
     * Returns the single view to use: AUDIO_SAMPLES, then AUDIO_SHORT_ARRAY, then
     * AUDIO_BYTE_ARRAY, or null when none matches.
     */
    @Override
    protected MediaData.TYPE filterPrefferedType(final Packets $packet)
    {
        final List<MediaData.TYPE> validTypes = filterCorrectTypes($packet);
        /*
         * Give preference to IAudioSamples first. If the container does not
         * have an IAudioSamples object, give preference to ShortArr. Lastly,
         * byte[]
         */
        return validTypes.contains(MediaData.TYPE.AUDIO_SAMPLES) ? //
                                        MediaData.TYPE.AUDIO_SAMPLES : //
                                        validTypes.contains(MediaData.TYPE.AUDIO_SHORT_ARRAY) ? //
                                                        MediaData.TYPE.AUDIO_SHORT_ARRAY : //
                                                        validTypes.contains(MediaData.TYPE.AUDIO_BYTE_ARRAY) ? //
                                                                        MediaData.TYPE.AUDIO_BYTE_ARRAY : null;

    }

    /**
     * Collects every populated view whose format this coder can take, logging a warning for each
     * populated view that is rejected.
     */
    @Override
    protected List<MediaData.TYPE> filterCorrectTypes(final Packets $packet)
    {
        final List<MediaData.TYPE> validTypes = new ArrayList<MediaData.TYPE>();
        // A populated view whose format does not match is left out of the result.
        if ($packet.asAudioSamplesPacket().isPopulated())
        {
            if (canEncode($packet.asAudioSamplesPacket().audioFormat()))
            {
                validTypes.add(MediaData.TYPE.AUDIO_SAMPLES);
            }
            else
            {
                // Since we cannot convert between AudioSamples, we cannnot try
                // the other formats, so just drop them since they will not pass
                // the check further on the line
                logDroppedAudioSamples($packet.asAudioSamplesPacket(), _coder);
            }
        }
        if ($packet.asAudioShortArrayPacket().isPopulated())
        {
            if (canEncode($packet.asAudioShortArrayPacket().audioFormat()))
            {
                validTypes.add(MediaData.TYPE.AUDIO_SHORT_ARRAY);
            }
            else
            {
                _logger.log(Level.WARNING,//
                            "Dropping AudioShortArray from packet since not of correct format of this encoder (expecting {0} ({1}-channel, sample rate {2}) but got {3}).", //
                            new Object[] {_coder.getSampleFormat(), //
                                          _coder.getChannels(), //
                                          _coder.getSampleRate(), //
                                          $packet.asAudioShortArrayPacket().audioFormat() //
                            });
            }
        }
        if ($packet.asAudioByteArrayPacket().isPopulated())
        {
            if (canEncode($packet.asAudioByteArrayPacket().audioFormat()))
            {
                validTypes.add(MediaData.TYPE.AUDIO_BYTE_ARRAY);
            }
            else
            {
                _logger.log(Level.WARNING,//
                            "Dropping AudioByteArray from packet since not of correct format of this encoder (expecting {0} ({1}-channel, sample rate {2}) but got {3}).", //
                            new Object[] {_coder.getSampleFormat(), //
                                          _coder.getChannels(), //
                                          _coder.getSampleRate(), //
                                          $packet.asAudioByteArrayPacket().audioFormat() //
                            });
            }
        }
        return validTypes;
    }

    /**
     * A null format never matches.
     */
    private boolean canEncode(final AudioFormat $format)
    {
        if ($format == null)
        {
            return false;
        }
        // The sample rate is truncated to int before comparing, so 44100.0 matches a coder at
        // 44100 but 44100.5 does too.
        return $format.getChannels() == _coder.getChannels() && //
               (int) $format.getSampleRate() == _coder.getSampleRate() && //
               MediaDataUtils.AudioSamples.Validate.isMatch($format, _coder.getSampleFormat());
    }

    /**
     * Logs only when bit depth, channel count or sample rate differ; a mismatch found only by the
     * sample-format check writes no log line.
     */
    private void logDroppedAudioSamples(final Packets.Packet.AudioSamples $as, //
                                        final IStreamCoder $coder)
    {
        final AudioFormat format = $as.audioFormat();
        if (format == null)
        {
            _logger.log(Level.WARNING, "audioFormat() returned null. wtf!?");
            return;
        }

        /**
         * Sanity check for the API we are using. If these fail... there is
         * something major going on.
         */
        final int expectedSampleSize = MediaDataUtils.AudioSamples.toBitDepth($coder.getSampleFormat());
        final boolean same = format.getSampleSizeInBits() == expectedSampleSize && //
                             format.getChannels() == _coder.getChannels() && //
                             (int) format.getSampleRate() == _coder.getSampleRate();
        if (!same)
        {
            _logger.log(Level.WARNING, //
                        "Dropping AudioSamples due to format mismatch, encoder expected: {0} bits/sample {1} channel(s) {2} hz, got: {3} bits/sample {4} channel(s) {5} hz.", //
                        new Object[] {expectedSampleSize, //
                                      _coder.getChannels(), //
                                      _coder.getSampleRate(), //
                                      format.getSampleSizeInBits(), //
                                      format.getChannels(), //
                                      format.getSampleRate() });

        }
    }

    /**
     * Encodes the content of one dequeued or forced packet, then releases it if configured and
     * hands it to the callback; returns false only when the base class refuses the packet.
     */
    @Override
    protected boolean unpackAndProcessPacket(final Packets $packet, final Callback<Packets> $callback)
    {
        // The base class gets the first say; when it declines, nothing is encoded and the callback
        // is not called here.
        if (!super.unpackAndProcessPacket($packet, $callback))
        {
            return false;
        }

        // ONLY support two messages at the moment

        if ($packet.asAudioSamplesPacket().isPopulated() && canEncode($packet.asAudioSamplesPacket().audioFormat()))
        {
            // IAudioSamples take precedence over a short array carried in the same packet.
            final IAudioSamples samples = $packet.asAudioSamplesPacket().content();
            // copied samples are re-stamped with the elapsed timestamp
            if (copyPackets())
            {
                samples.setComplete(true, //
                                    samples.getNumSamples(), //
                                    samples.getSampleRate(), //
                                    samples.getChannels(), //
                                    samples.getFormat(), //
                                    elapsedTimestampInMicros($packet.asAudioSamplesPacket().timestampInNs()));
            }
            // Passes false because the samples belong to the packet, which is released below when
            // deletePacketsAfterUse is set.
            encode(samples, false);

        }
        else if ($packet.asAudioShortArrayPacket().isPopulated())
        {
            // Short arrays are stamped with the elapsed time derived from the packet's nanosecond
            // timestamp and then chunked by the direct path.
            encode($packet.asAudioShortArrayPacket().content(), //
                   elapsedTimestampInMicros($packet.asAudioShortArrayPacket().timestampInNs()), //
                   TimeUnit.MICROSECONDS);
        }
        else
        {
            // TODO: For audio byte[] need to pass in sample rate, channels, etc
            _logger.warning("byte[] implementation needs to be added.");
        }
        // The packet is released before the callback receives it.
        if (deletePacketsAfterUse())
        {
            $packet.delete();
        }
        if ($callback != null)
        {
            $callback.on($packet);
        }
        // Returns true once processing ran, even if the encode itself reported failure.
        return true;
    }

    /**
     * Dispatches to the selected function, so the outcome depends on the phase: no-op before
     * onStart and after shutdown, writer first, then direct.
     */
    private boolean encode(final IAudioSamples $samples, final boolean $deleteOnCompletion)
    {
        return _encodeAudioFn.getPointer().encode($samples, $deleteOnCompletion);
    }

    /**
     * Same dispatch for short arrays; on the direct path the samples are buffered and may produce
     * several frames or none.
     */
    private boolean encode(final short[] $samples, final long $timestamp, final TimeUnit $timeUnit)
    {
        return _encodeAudioFn.getPointer().encode($samples, $timestamp, $timeUnit);
    }

}
