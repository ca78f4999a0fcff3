/*
 * Encodes the video stream of a shared media writer from packets that carry an IVideoPicture, an
 * AWT BufferedImage or both. pushToFrameBuffer keeps only content whose size (and, for pictures,
 * pixel type) matches the coder, can thin frames toward a target rate, and queues the packet or a
 * clone of it. The lifecycle callbacks drain that buffer through unpackAndProcessPacket, which
 * hands each frame to whichever encode function _encodeVideoFn points at. That pointer starts at a
 * no-op, moves to the media-writer path in onStart, switches to direct coder writes after the
 * first successful encode, and returns to the no-op in onShutdown. Every container write holds the
 * muxer lock given to the constructor.
 */
package com.obmevan.encode.media.xuggler.writer;

import com.obmevan.cattura_commons.interfaces.IPausable;
import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.utils.data_structures.ModifyOnce;
import com.obmevan.share.utils.data_structures.Pointer;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.io.LoggingUtils;
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.obmevan.share.xuggler_commons.Packets;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.ConverterFactory;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VideoStreamCoder
        extends AbstractStreamCoder
        implements IPausable, Runner.Listener {

    public static final int DEFAULT_FRAME_BUFFER_SIZE = 10;
    /**
     * Used only to size the frame wait when no positive target rate is given; it never turns on
     * frame dropping.
     */
    public static final int DEFAULT_FPS = 22;

    /**
     * Groups the strategy types that _encodeVideoFn switches between; the interface itself has no
     * methods.
     */
    private interface Fn {

        public interface Encode
                extends
                Fn {

            public interface Video
                    extends
                    Fn.Encode {

                /**
                 * Both overloads return false without writing, so any frame encoded while the
                 * pointer is on OPTION is discarded as a failure. This is the state before onStart
                 * and after onShutdown.
                 */
                static public Video noop = new Video() {

                    @Override
                    public boolean encode(IVideoPicture $packet, boolean $deleteOnCompletion) {
                        return false;
                    }

                    @Override
                    public boolean encode(BufferedImage $packet, long $timestamp, TimeUnit $timeUnit, boolean $deleteOnCompletion) {
                        return false;
                    }
                };

                boolean encode(IVideoPicture $picture, boolean $deleteOnCompletion);

                boolean encode(BufferedImage $bufferedImage, long $timestamp, TimeUnit $timeUnit, boolean $deleteOnCompletion);

                /**
                 * Keys for _encodeVideoFn: OPTION is paired with the no-op at construction, and
                 * the constructor registers MEDIA_WRITER and DIRECT.
                 */
                public enum TYPE {

                    OPTION,
                    MEDIA_WRITER,
                    DIRECT;
                }
            }
        }
    }
    /**
     * Selects the current encode strategy. update picks which registered function getPointer
     * returns, and the encode methods below always call through getPointer.
     */
    private final Pointer.Default<Fn.Encode.Video.TYPE, Fn.Encode.Video> _encodeVideoFn = new Pointer.Default<Fn.Encode.Video.TYPE, Fn.Encode.Video>(
            Fn.Encode.Video.TYPE.OPTION,
            Fn.Encode.Video.noop);
    private final double _targetFPS;
    /**
     * Null when the target rate is not positive, which turns off rate-based dropping in
     * pushToFrameBuffer and makes onHalt and onResume do nothing.
     */
    private FPS.VO.AnalyzeTimestampsCounter _fpsTimestampAnalyzer;
    /**
     * How long one read of the frame buffer waits: twice the per-frame interval of the target
     * rate, or of DEFAULT_FPS when there is no target.
     */
    private final long _waitDurationForFramesInMs;
    private boolean _attemptToCorrectInputVideoFrames = false;

    public VideoStreamCoder(IMediaWriter $writer, IStreamCoder $coder, int $streamIndex, Object $muxerLock, int $bufferSize,
            Logger $logger, double $targetFPS, XugglerMediaWriter.Listener $listener) {
        super($writer,
                $coder,
                $streamIndex,
                $muxerLock,
                $bufferSize,
                ($logger == null) ? Logger.getLogger(VideoStreamCoder.class.getCanonicalName()) : $logger,
                $listener);
        _targetFPS = $targetFPS;
        if($targetFPS > 0) {
            _fpsTimestampAnalyzer = new FPS.VO.AnalyzeTimestampsCounter(_targetFPS);
            _waitDurationForFramesInMs = 2 * _fpsTimestampAnalyzer.fpsInMillis();
        } else {
            _fpsTimestampAnalyzer = null;
            _waitDurationForFramesInMs = new FPS.VO.AnalyzeTimestampsCounter(DEFAULT_FPS).fpsInMillis() * 2;
        }
        
        
        // Both strategies must be registered before onStart, which selects MEDIA_WRITER by key.
        _encodeVideoFn.register(Fn.Encode.Video.TYPE.MEDIA_WRITER, MediaWriterEncodeVideoFn);
        _encodeVideoFn.register(Fn.Encode.Video.TYPE.DIRECT, DirectEncodeVideoFn);
    }

    @Override
    public boolean pushToFrameBuffer(Packets $pkt, Callback<Packets> $callback) {
    	boolean addedAnythingFromPacket = false;
    	String justification = "";
    	// Picks a single type, VIDEO_PICTURE ahead of BUFFERED_IMAGE; null means neither kind of
    	// content matches the coder.
    	MediaData.TYPE validType = filterPrefferedType($pkt);
    	if(validType != null) {
            // Takes the timestamp from the same content that will be queued, because the two kinds
            // can carry different times.
            long timestamp = (validType == MediaData.TYPE.VIDEO_PICTURE && $pkt.asVideoPicturePacket().isPopulated()) 
            ? $pkt.asVideoPicturePacket().timestampInNs() 
            : $pkt.asAWTBufferedImagePacket().timestampInNs();
            
            //Do not waste a bunch of cpu cycles writing to the frame buffer if you KNOW it is soon to be dropped
            if(_fpsTimestampAnalyzer != null && !_fpsTimestampAnalyzer.shouldUseWithUpdateInternals(timestamp)) {
                // The analyzer is consulted only here and updates its counters on each call, so
                // every checked frame counts toward the rate whether kept or not.
                justification ="too much data and need to drop periodically to assure target framerate of "+_targetFPS;
            } else {
                // Checking capacity first avoids cloning a packet that would be rejected; offer
                // can still fail if the buffer fills in between.
                if(_frameBuffer.remainingCapacity() > 0) {
                    PacketWithCallback clone = null;
                    if(copyPackets()) {
                        // The clone keeps only the selected type, so later code reading the other
                        // type finds it unpopulated.
                        clone = new PacketWithCallback($pkt.cloneOnly(false, new MediaData.TYPE[]{validType}), $callback);
                        addedAnythingFromPacket =_frameBuffer.offer(clone);
                    } else {
                        addedAnythingFromPacket =_frameBuffer.offer(new PacketWithCallback($pkt, $callback));
                    }

                    if(!addedAnythingFromPacket) {
                        // A clone that did not enter the buffer has no other owner, so it is
                        // deleted here; the caller's original is left alone.
                        if(clone != null) {clone.getPacket().delete();}
                        justification = "the frame buffer is full";
                    }
                } else {
                    justification = "the frame buffer is full";
                }
            }
        } else {
            justification = "there are no types in the packet that this coder can support";
        }
        // On any drop the callback gets the original packet at once, so the caller is told on both
        // the queued and the dropped path. The callback must be non-null here.
        if(!addedAnythingFromPacket) {
            if(isDebug()) _logger.log(Level.WARNING, "Cannot push anything to the video encoder frame buffer because {0}; will be dropped.", justification);
            $callback.on($pkt);
        }
        return addedAnythingFromPacket;
    }

	@Override
	public void startup() {
		// Registers this object as the runner listener, which supplies the onStart, onCycle and
		// onShutdown callbacks below.
		super.startup(this);
	}

    public boolean attemptToCorrectInputVideoFrames() {
        return _attemptToCorrectInputVideoFrames;
    }

    public void attemptToCorrectInputVideoFrames(boolean $attemptToCorrectInputVideoFrames) {
        _attemptToCorrectInputVideoFrames = $attemptToCorrectInputVideoFrames;
    }

    public double targetFPS() {
        return _targetFPS;
    }

    @Override
    @SuppressWarnings("UseSpecificCatch")
    public void onStart() {
        // The first frames go through the media writer. A success there switches the pointer to
        // DIRECT.
        _encodeVideoFn.update(Fn.Encode.Video.TYPE.MEDIA_WRITER);
    }

    @Override
    @SuppressWarnings("UseSpecificCatch")
    public void onCycle() {
        // Handles at most the head of the buffer each cycle, waiting up to
        // _waitDurationForFramesInMs for it.
        readHead(_waitDurationForFramesInMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onShutdown() {
        // Drains the buffer while the writer path is still active. Only after that does the
        // pointer go back to the no-op, so frames that arrive late are not written. Flushed is set
        // before the listener hears of it.
        readRemaining(_waitDurationForFramesInMs, TimeUnit.MILLISECONDS, true);
        _encodeVideoFn.update(Fn.Encode.Video.TYPE.OPTION);
        _hasFlushed = true;
        _listener.onFlush();
    }

    @Override
    public void onHalt() {
        // Pausing and resuming are forwarded only to the rate analyzer; the frame buffer keeps its
        // contents.
        if(_fpsTimestampAnalyzer != null) _fpsTimestampAnalyzer.pause();
    }

    @Override
    public void onResume() {
        if(_fpsTimestampAnalyzer != null) _fpsTimestampAnalyzer.resume();
    }

    @Override
    protected boolean unpackAndProcessPacket(Packets $packet, Callback<Packets> $callback) {
        // The base class runs its checks first; when they reject the packet nothing is encoded and
        // the callback is not called here.
        if(!super.unpackAndProcessPacket($packet, $callback)) return false;
        // The size and pixel type are checked again on use. If the picture no longer matches, the
        // BufferedImage branch is taken instead.
        if($packet.asVideoPicturePacket().isPopulated() && canEncode($packet.asVideoPicturePacket().content())) {
            IVideoPicture picture = $packet.asVideoPicturePacket().content();
            if(copyPackets()) {
                // When packets are copied, the picture is re-stamped with elapsed time in
                // microseconds taken from the packet's nanosecond timestamp.
                picture.setComplete(
                        true,
                        picture.getPixelType(),
                        picture.getWidth(),
                        picture.getHeight(),
                        elapsedTimestampInMicros($packet.asVideoPicturePacket().timestampInNs()));
            }
            // Passes false for deleteOnCompletion, because the packet as a whole is deleted below
            // when deletePacketsAfterUse is set.
            encode(picture, false); 
        } else {
            encode($packet.asAWTBufferedImagePacket().content(), 
                    elapsedTimestampInMicros($packet.asAWTBufferedImagePacket().timestampInNs()), 
                    TimeUnit.MICROSECONDS,
                    false);
        }
        if(deletePacketsAfterUse()) $packet.delete();
        // The queued callback runs after deletion, so it must not read the packet's content when
        // deletion is on.
        if($callback != null) $callback.on($packet);
        return true;
    }

    @Override
    protected MediaData.TYPE filterPrefferedType(Packets $packet) {
        List<MediaData.TYPE> validTypes = filterCorrectTypes($packet);
        return (validTypes.contains(MediaData.TYPE.VIDEO_PICTURE)) 
                ? MediaData.TYPE.VIDEO_PICTURE 
                : (validTypes.contains(MediaData.TYPE.BUFFERED_IMAGE)) 
                    ? MediaData.TYPE.BUFFERED_IMAGE 
                    : null;
    }

    @Override
    protected List<MediaData.TYPE> filterCorrectTypes(Packets $packet) {
        // Both types may be added. Content that does not match is logged and left out, not removed
        // from the packet.
        List<MediaData.TYPE> validTypes = new ArrayList<MediaData.TYPE>();
        if($packet.asAWTBufferedImagePacket().isPopulated()) {
            if(canEncode($packet.asAWTBufferedImagePacket().content())) {
                validTypes.add(MediaData.TYPE.BUFFERED_IMAGE);
            } else {
                _logger.warning("Dropping awt.BufferedImage from packet since not of correct format of this encoder.");
            }
        }
        if($packet.asVideoPicturePacket().isPopulated()) {
            if(canEncode($packet.asVideoPicturePacket().content())) {
                validTypes.add(MediaData.TYPE.VIDEO_PICTURE);
            } else {
                logDrop($packet.asVideoPicturePacket().content(), _coder);
            }
        }
        return validTypes;
    }

    private void logDrop(IVideoPicture $image, IStreamCoder $coder) {
        _logger.log(Level.WARNING, "Dropping IVideoPicture due to width/height/pix_fmt mismatch, got: {0}x{1} {2} expected: {3}x{4} {5}", new Object[]{$image.getWidth(), $image.getHeight(), $image.getPixelType(), $coder.getWidth(), $coder.getHeight(), $coder.getPixelType()});
    }

    private boolean canEncode(IVideoPicture $image) {
        if($image == null) return false;
        return ($image.getWidth() == _coder.getWidth() 
                && $image.getHeight() == _coder.getHeight() 
                && $image.getPixelType() == _coder.getPixelType());
    }

    /**
     * Only the size is compared, because the encode paths convert every image to TYPE_3BYTE_BGR
     * first.
     */
    private boolean canEncode(BufferedImage $image) {
        if($image == null) return false;
        return ($image.getWidth() == _coder.getWidth() 
                && $image.getHeight() == _coder.getHeight());
    }

    private boolean encode(IVideoPicture $packet, boolean $deleteOnCompletion) {
        return _encodeVideoFn.getPointer().encode($packet, $deleteOnCompletion);
    }

    private boolean encode(BufferedImage $packet, long $timestamp, TimeUnit $timeUnit, boolean $deleteOnCompletion) {
        return _encodeVideoFn.getPointer().encode($packet, $timestamp, $timeUnit, $deleteOnCompletion);
    }

    /**
     * Encodes through IMediaWriter under the muxer lock. After a success the pointer moves to
     * DIRECT; after a failure it stays here, so the next frame tries this path again.
     */
    private final Fn.Encode.Video MediaWriterEncodeVideoFn = new Fn.Encode.Video() {

        @Override
        public boolean encode(IVideoPicture $picture, boolean $deleteOnCompletion) {
            try {
                synchronized(_muxerLock) {
                    _mediaWriter.encodeVideo(_streamIndex, $picture);
                }
            } catch(Exception $dropFrame) {
                if($deleteOnCompletion) $picture.delete();
                _logger.log(Level.SEVERE, "Dropped frame : {0}", $picture);
                LoggingUtils.printStackTrace(_logger, $dropFrame);
                return false;
            }
            if($deleteOnCompletion) $picture.delete();
            _encodeVideoFn.update(Fn.Encode.Video.TYPE.DIRECT);
            return true;
        }

        @Override
        public boolean encode(BufferedImage $bufferedImage, long $timestamp, TimeUnit $timeUnit, boolean $deleteOnCompletion) {
            BufferedImage image = $bufferedImage;
            int type = image.getType();
            if(type != BufferedImage.TYPE_3BYTE_BGR) {
                // For example, a TYPE_INT_RGB image is converted to a new TYPE_3BYTE_BGR image,
                // and only that converted image is encoded.
                image = ConverterFactory.convertToType($bufferedImage, BufferedImage.TYPE_3BYTE_BGR);
            }
            try {
                synchronized(_muxerLock) {
                    _mediaWriter.encodeVideo(_streamIndex, image, $timestamp, $timeUnit);
                }
            } catch(Exception $dropFrame) {
                // On either outcome flush releases the image that was encoded, which is the
                // converted copy when a conversion happened, not the caller's image.
                if($deleteOnCompletion) image.flush();
                _logger.log(Level.SEVERE, "Dropped frame: {0}", $dropFrame.getLocalizedMessage());
                LoggingUtils.printStackTrace(_logger, $dropFrame);
                return false;
            }
            if($deleteOnCompletion) image.flush();
            _encodeVideoFn.update(Fn.Encode.Video.TYPE.DIRECT);
            return true;
        }
    };

    /**
     * Encodes pictures with the stream coder itself and writes each packet straight to the
     * writer's container, skipping the media writer.
     */
    private final Fn.Encode.Video DirectEncodeVideoFn = new Fn.Encode.Video() {
        // Counts only failed container writes, not encoder failures or incomplete packets. It is
        // reported once, in the message for the first successful write.
        private int _dropped = 0;
        private ModifyOnce<Boolean> _successfullyWroteFrame = new ModifyOnce<Boolean>(false);

        @Override
        public boolean encode(IVideoPicture $picture, boolean $deleteOnCompletion) {
            $picture.setQuality(0);
            IPacket packet = IPacket.make();
            try {
                // A negative result drops the frame; it is not counted in _dropped.
                if(_coder.encodeVideo(packet, $picture, 0) < 0) {
                    _logger.fine("Failed to encode IVideoPicture into packet. Dropping it...");
                    return false;
                }
                // An incomplete packet is dropped and the method returns false.
                if(!packet.isComplete()) {
                    _logger.fine("Packet is not complete; could not write it.");
                    return false;
                }
                int returnCode;
                synchronized(_muxerLock) {
                    if(isDebug()) System.err.println("v.w: frame_pts:" + $picture.getPts() + ", pkt_pts:" + packet.getPts() + ", pkt_dts:" + packet.getDts() + ", full_pkt:" + packet);
                    returnCode = _mediaWriter.getContainer().writePacket(packet);
                }
                // Only negative codes count as failures; zero means success. Each failure adds to the
                // drop count, which is reported once, together with the first successful write.
                if(returnCode < 0) {
                    IError error = IError.make(returnCode);
                    if(error != null) {
                        if(_logger.isLoggable(Level.FINE)) {
                            _logger.warning("Error writing packet: [" + error.getErrorNumber() + "] " + error.getDescription());
                        }
                    }
                    this._dropped++;
                    return false; //Dropped packet
                }
                // Once a write has succeeded, later successes return without logging.
                if(_successfullyWroteFrame.get()) {
                    return true;
                }
                _successfullyWroteFrame.set(true);
                _logger.info("Successfully started writing video packets [dropped " + this._dropped + "]");
                return true;
            } finally {
                // Runs on every path, including the early returns, so the temporary packet is
                // always freed. The picture is freed only if the caller asked for it.
                if(packet != null) packet.delete();
                if($deleteOnCompletion) $picture.delete();
            }
        }

        @Override
        public boolean encode(BufferedImage $bufferedImage, long $timestamp, TimeUnit $timeUnit, boolean $deleteOnCompletion) {
            BufferedImage image = $bufferedImage;
            int type = image.getType();
            if(type != BufferedImage.TYPE_3BYTE_BGR) {
                image = ConverterFactory.convertToType($bufferedImage, BufferedImage.TYPE_3BYTE_BGR);
            }
            // Converts here and then reuses the media-writer path, which sees TYPE_3BYTE_BGR and
            // skips its own conversion. Images therefore always go through IMediaWriter, and on
            // success the pointer stays on DIRECT.
            return MediaWriterEncodeVideoFn.encode(image, $timestamp, $timeUnit, $deleteOnCompletion);
        }
    };
}
