/*
 * Holds one media frame in up to eight typed slots: decoded audio samples, audio byte and short
 * arrays, encoded audio bytes and packets, encoded video packets, video pictures and AWT images.
 * Abstract owns the slots, and its protected pack overloads fill one slot and then call updateMap,
 * which adds or drops that type in a concurrent map whose emptiness drives isPopulated. Immutable
 * and Mutable build on Abstract, and Mutable alone exposes repacking; AtomicRefCounted wraps any
 * Packets in a reference count, forwards every call and deletes the wrapped packets on cleanup,
 * with an optional watcher thread that logs long-lived instances. The nested Packet classes adapt
 * Xuggler objects to the media packet base, and Utils answers type and source-ID queries through
 * the interface alone.
 */
package com.obmevan.share.xuggler_commons;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.share.media.commons.MediaData;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Contract for a multi-typed frame container: the as... accessors hand out per-type packets, while
 * types, asMap and iterate report the types that currently hold data.
 */
public interface Packets
{
	/**
	 * In Abstract this is a separate flag, recomputed after each pack as whether any type is in
	 * the map.
	 */
	boolean isPopulated();

	Set<MediaData.TYPE> types();

	/**
	 * In Abstract, a second call, or a call on an instance that was never populated, does nothing.
	 */
	void delete();

	/**
	 * $isShallow chooses between sharing the underlying native content and copying it; in the
	 * implementations here the result is a new instance.
	 */
	Packets clone( boolean $isShallow );

	/**
	 * Only listed types that are populated in the source are copied; unlisted or empty types stay
	 * empty in the result.
	 */
	Packets cloneOnly( boolean $isShallow, MediaData.TYPE... $types );

	Packets cloneAudioFrames( boolean $isShallow );

	Packets cloneVideoFrames( boolean $isShallow );

	Map<MediaData.TYPE, MediaData.Packet> asMap();

	Iterator<Map.Entry<MediaData.TYPE, MediaData.Packet>> iterate();

	// Audio Data types
	Packet.AudioSamples asAudioSamplesPacket();

	MediaData.Packet.Audio.ByteArray asAudioByteArrayPacket();

	MediaData.Packet.Audio.ShortArray asAudioShortArrayPacket();

	MediaData.Packet.Audio.EncodedByteArray asEncodedAudioByteArrayPacket();

	Packet.EncodedAudioPacket asEncodedAudioPacket();

	// Video Data types
	Packet.EncodedVideoPacket asEncodedVideoPacket();

	Packet.VideoPicture asVideoPicturePacket();

	MediaData.Packet.Video.AWTBufferedImage asAWTBufferedImagePacket();

	/**
	 * One reusable packet object per type, created empty with the instance, plus a map from type
	 * to the packets that hold data; subclasses fill slots only through the protected pack
	 * overloads, which keep the map in step.
	 */
	static abstract class Abstract
		implements
			Packets
	{
		//
		// Audio Packet Types
		//
		private Packet.AudioSamples _audioSamplesPacket = new Packet.AudioSamples();
		/**
		 * The slot fields are never reassigned in this file, so an accessor returns the same
		 * object before and after later packs.
		 */
		private MediaData.Packet.Audio.ByteArray _audioBytePacket = new MediaData.Packet.Audio.ByteArray();
		private MediaData.Packet.Audio.ShortArray _audioShortPacket = new MediaData.Packet.Audio.ShortArray();
		private MediaData.Packet.Audio.EncodedByteArray _encodedAudioByteArrayPacket = new MediaData.Packet.Audio.EncodedByteArray();
		private Packet.EncodedAudioPacket _encodedAudioPacket = new Packet.EncodedAudioPacket();

		//
		// Video Packet Types
		//
		private Packet.EncodedVideoPacket _encodedVideoPacket = new Packet.EncodedVideoPacket();
		private Packet.VideoPicture _videoPicturePacket = new Packet.VideoPicture();
		private MediaData.Packet.Video.AWTBufferedImage _awtBufferedImagePacket = new MediaData.Packet.Video.AWTBufferedImage();

		//
		// Combination
		//
		private final Map<MediaData.TYPE, MediaData.Packet> _asMap = Maps.newConcurrentMap();
		/**
		 * Set to !_asMap.isEmpty() at the end of every updateMap; delete also uses it as a
		 * one-shot guard.
		 */
		private final AtomicBoolean _isPopulated = new AtomicBoolean( false );

		public Abstract() {}

		@Override
		public boolean isPopulated()
		{
			return _isPopulated.get();
		}

		@Override
		public Set<MediaData.TYPE> types()
		{
			// Returns the live key view of the concurrent map, not a snapshot, so later packs or a
			// delete change what a caller holding it sees.
			return _asMap.keySet();
		}

		public void delete()
		{
			// compareAndSet lets only the first caller that sees true release the slots; an
			// instance never populated, or already deleted, returns here without touching its
			// packets.
			if (!_isPopulated.compareAndSet( true, false )) { return; }

			// Every slot is told to delete, populated or not; the packet classes in this file
			// return early when they are empty.
			_audioSamplesPacket.delete();
			_audioBytePacket.delete();
			_audioShortPacket.delete();
			_encodedAudioByteArrayPacket.delete();
			_encodedAudioPacket.delete();
			_encodedVideoPacket.delete();
			_videoPicturePacket.delete();
			_awtBufferedImagePacket.delete();
			// Clearing the map last leaves types() empty; _isPopulated was already set false by
			// the compareAndSet above.
			_asMap.clear();
		}

		/**
		 * Each overload fills one slot and then calls updateMap with that slot's type; content
		 * that does not count as populated removes the type from the map instead of adding it.
		 */
		protected void pack( final IAudioSamples $content, final long $timestampInNs, final Set<String> $srcIDS )
		{
			_audioSamplesPacket.pack( $content, $timestampInNs, $srcIDS );
			updateMap( MediaData.TYPE.AUDIO_SAMPLES, _audioSamplesPacket );
		}

		protected void pack( final byte[] $content, final long $timestampInNs, final AudioFormat $fmt,
			final Set<String> $srcIDS )
		{
			_audioBytePacket.pack( $content, $timestampInNs, $fmt, $srcIDS );
			updateMap( MediaData.TYPE.AUDIO_BYTE_ARRAY, _audioBytePacket );
		}

		protected void pack( final short[] $content, final long $timestampInNs, final AudioFormat $fmt,
			final Set<String> $srcIDS )
		{
			_audioShortPacket.pack( $content, $timestampInNs, $fmt, $srcIDS );
			updateMap( MediaData.TYPE.AUDIO_SHORT_ARRAY, _audioShortPacket );
		}

		protected void pack( final byte[] $content, final AudioFormat $fmt, final long $pts, final long $dts,
			final Set<String> $srcIDS )
		{
			_encodedAudioByteArrayPacket.pack( $content, $fmt, $pts, $dts, $srcIDS );
			updateMap( MediaData.TYPE.ENCODED_AUDIO_BYTE_ARRAY, _encodedAudioByteArrayPacket );
		}

		protected void pack( final IPacket $content, final AudioFormat $fmt, final long $pts, final long $dts,
			final Set<String> $srcIDS )
		{
			_encodedAudioPacket.pack( $content, $fmt, $pts, $dts, $srcIDS );
			updateMap( MediaData.TYPE.ENCODED_AUDIO_PACKET, _encodedAudioPacket );
		}

		protected void pack( final IPacket $content, final long $pts, final long $dts, final Set<String> $srcIDS )
		{
			_encodedVideoPacket.pack( $content, $pts, $dts, $srcIDS );
			updateMap( MediaData.TYPE.ENCODED_VIDEO_PACKET, _encodedVideoPacket );
		}

		protected void pack( final IVideoPicture $content, final long $timestampInNs, final Set<String> $srcIDS )
		{
			_videoPicturePacket.pack( $content, $timestampInNs, $srcIDS );
			updateMap( MediaData.TYPE.VIDEO_PICTURE, _videoPicturePacket );
		}

		protected void pack( final BufferedImage $content, final long $timestampInNs, final Set<String> $srcIDS )
		{
			_awtBufferedImagePacket.pack( $content, $timestampInNs, $srcIDS );
			updateMap( MediaData.TYPE.BUFFERED_IMAGE, _awtBufferedImagePacket );
		}

		/**
		 * Accessors return the slot object even when it is empty, never null, so callers check
		 * isPopulated on the returned packet.
		 */
		@Override
		public Packet.AudioSamples asAudioSamplesPacket()
		{
			return _audioSamplesPacket;
		}

		@Override
		public MediaData.Packet.Audio.ByteArray asAudioByteArrayPacket()
		{
			return _audioBytePacket;
		}

		@Override
		public MediaData.Packet.Audio.ShortArray asAudioShortArrayPacket()
		{
			return _audioShortPacket;
		}

		@Override
		public MediaData.Packet.Audio.EncodedByteArray asEncodedAudioByteArrayPacket()
		{
			return _encodedAudioByteArrayPacket;
		}

		@Override
		public Packet.EncodedAudioPacket asEncodedAudioPacket()
		{
			return _encodedAudioPacket;
		}

		@Override
		public Packet.EncodedVideoPacket asEncodedVideoPacket()
		{
			return _encodedVideoPacket;
		}

		@Override
		public Packet.VideoPicture asVideoPicturePacket()
		{
			return _videoPicturePacket;
		}

		@Override
		public MediaData.Packet.Video.AWTBufferedImage asAWTBufferedImagePacket()
		{
			return _awtBufferedImagePacket;
		}

		@Override
		public Packets clone( boolean $isShallow )
		{
			// Types are gathered from each slot's own isPopulated rather than from the map, in a
			// fixed order: five audio types, then picture, image and encoded video.
			final List<MediaData.TYPE> types = new ArrayList<MediaData.TYPE>();
			if (_audioSamplesPacket.isPopulated())
			{
				types.add( MediaData.TYPE.AUDIO_SAMPLES );
			}
			if (_audioBytePacket.isPopulated())
			{
				types.add( MediaData.TYPE.AUDIO_BYTE_ARRAY );
			}
			if (_audioShortPacket.isPopulated())
			{
				types.add( MediaData.TYPE.AUDIO_SHORT_ARRAY );
			}
			if (_encodedAudioByteArrayPacket.isPopulated())
			{
				types.add( MediaData.TYPE.ENCODED_AUDIO_BYTE_ARRAY );
			}
			if (_encodedAudioPacket.isPopulated())
			{
				types.add( MediaData.TYPE.ENCODED_AUDIO_PACKET );
			}

			if (_videoPicturePacket.isPopulated())
			{
				types.add( MediaData.TYPE.VIDEO_PICTURE );
			}
			if (_awtBufferedImagePacket.isPopulated())
			{
				types.add( MediaData.TYPE.BUFFERED_IMAGE );
			}
			if (_encodedVideoPacket.isPopulated())
			{
				types.add( MediaData.TYPE.ENCODED_VIDEO_PACKET );
			}

			// The array is sized exactly, and the static helper builds a fresh instance from those
			// types with this as the source.
			return cloneOnly( this, $isShallow, types.toArray( new MediaData.TYPE[types.size()] ) );
		}

		@Override
		public Packets cloneOnly( boolean $isShallow, MediaData.TYPE... $types )
		{
			return cloneOnly( this, $isShallow, $types );
		}

		@Override
		public Packets cloneAudioFrames( boolean $isShallow )
		{
			// Only the three decoded audio forms; the encoded audio byte array and encoded audio
			// packet are left out.
			return cloneOnly( $isShallow, MediaData.TYPE.AUDIO_BYTE_ARRAY, MediaData.TYPE.AUDIO_SHORT_ARRAY,
				MediaData.TYPE.AUDIO_SAMPLES );
		}

		@Override
		public Packets cloneVideoFrames( boolean $isShallow )
		{
			// Picture and AWT image only; the encoded video packet is left out.
			return cloneOnly( $isShallow, MediaData.TYPE.VIDEO_PICTURE, MediaData.TYPE.BUFFERED_IMAGE );
		}

		@Override
		public Iterator<Map.Entry<MediaData.TYPE, MediaData.Packet>> iterate()
		{
			// Iterates the live entry set of the concurrent map, so packs or deletes made
			// meanwhile may or may not be seen.
			return _asMap.entrySet().iterator();
		}

		@Override
		public Map<MediaData.TYPE, MediaData.Packet> asMap()
		{
			// Returns the internal map itself, not a copy; writes through it bypass updateMap and
			// leave the populated flag unchanged.
			return _asMap;
		}

		/**
		 * Example: packing a valid picture into an empty instance puts VIDEO_PICTURE, so types()
		 * is {VIDEO_PICTURE} and isPopulated() is true; repacking that slot with a picture that
		 * fails validation removes the type and the flag turns false.
		 */
		private void updateMap( final MediaData.TYPE $type, final MediaData.Packet $packet )
		{
			if ($packet.isPopulated())
			{
				_asMap.put( $type, $packet );
			}
			else
			{
				_asMap.remove( $type );
			}
			// Recomputed from the map each time instead of only being set to true, so a repack
			// that empties the last slot also clears the flag.
			_isPopulated.set( !_asMap.isEmpty() );
		}

		@Override
		public String toString()
		{
			return getClass().getName() + "[packets=" + _asMap + "]";
		}

		/**
		 * Reads the source only through its interface accessors, so a wrapper such as
		 * AtomicRefCounted can be the source too. Each requested type that is populated there is
		 * cloned with $isShallow, and the clone's content, timestamps, format and source IDs are
		 * packed into the new instance; requested types that are empty are skipped without error.
		 */
		public static Packets cloneOnly( Packets $packet, boolean $isShallow, MediaData.TYPE... $types )
		{
			// An empty anonymous subclass is needed because Abstract is abstract; the instance
			// gains data only through the pack calls below.
			Packets.Abstract clone = new Packets.Abstract()
			{};
			for (MediaData.TYPE type : $types)
			{
				// The eight checks are independent ifs, so each loop pass compares the type
				// against all of them and acts on at most one.
				if (type == MediaData.TYPE.AUDIO_SAMPLES && $packet.asAudioSamplesPacket().isPopulated())
				{
					final Packet.AudioSamples packet = $packet.asAudioSamplesPacket().clone( $isShallow );
					clone.pack( packet.content(), packet.timestampInNs(), packet.sourceIDS() );
				}
				if (type == MediaData.TYPE.AUDIO_BYTE_ARRAY && $packet.asAudioByteArrayPacket().isPopulated())
				{
					final MediaData.Packet.Audio.ByteArray packet = $packet.asAudioByteArrayPacket().clone( $isShallow );
					clone.pack( packet.content(), packet.timestampInNs(), packet.audioFormat(), packet.sourceIDS() );
				}
				if (type == MediaData.TYPE.AUDIO_SHORT_ARRAY && $packet.asAudioShortArrayPacket().isPopulated())
				{
					final MediaData.Packet.Audio.ShortArray packet = $packet.asAudioShortArrayPacket().clone( $isShallow );
					clone.pack( packet.content(), packet.timestampInNs(), packet.audioFormat(), packet.sourceIDS() );
				}
				if (type == MediaData.TYPE.VIDEO_PICTURE && $packet.asVideoPicturePacket().isPopulated())
				{
					final Packet.VideoPicture packet = $packet.asVideoPicturePacket().clone( $isShallow );
					clone.pack( packet.content(), packet.timestampInNs(), packet.sourceIDS() );
				}
				if (type == MediaData.TYPE.BUFFERED_IMAGE && $packet.asAWTBufferedImagePacket().isPopulated())
				{
					final MediaData.Packet.Video.AWTBufferedImage packet = $packet.asAWTBufferedImagePacket().clone(
						$isShallow );
					clone.pack( packet.content(), packet.timestampInNs(), packet.sourceIDS() );
				}
				// Encoded forms carry pts and dts separately instead of a single timestamp, and
				// the audio ones also carry the format.
				if (type == MediaData.TYPE.ENCODED_AUDIO_BYTE_ARRAY && $packet.asEncodedAudioByteArrayPacket().isPopulated())
				{
					final MediaData.Packet.Audio.EncodedByteArray packet = $packet.asEncodedAudioByteArrayPacket().clone(
						$isShallow );
					clone.pack( packet.content(), packet.audioFormat(), packet.ptsInNs(), packet.dtsInNs(),
						packet.sourceIDS() );
				}
				if (type == MediaData.TYPE.ENCODED_AUDIO_PACKET && $packet.asEncodedAudioPacket().isPopulated())
				{
					final Packet.EncodedAudioPacket packet = $packet.asEncodedAudioPacket().clone( $isShallow );
					clone.pack( packet.content(), packet.audioFormat(), packet.ptsInNs(), packet.dtsInNs(),
						packet.sourceIDS() );
				}
				if (type == MediaData.TYPE.ENCODED_VIDEO_PACKET && $packet.asEncodedVideoPacket().isPopulated())
				{
					final Packet.EncodedVideoPacket packet = $packet.asEncodedVideoPacket().clone( $isShallow );
					clone.pack( packet.content(), packet.ptsInNs(), packet.dtsInNs(), packet.sourceIDS() );
				}
			}
			// If no requested type was populated, the result is an empty instance whose
			// isPopulated is false.
			return clone;
		}

	}

	//
	//
	// ------------------------------------------------------------------------------------------------------------------------
	//

	/**
	 * Warning immutable objects, which are passed around by
	 * reference need counting for proper resource cleanup.
	 */
	static class Immutable
		extends Packets.Abstract
	{
		/**
		 * Each constructor packs exactly one slot, except the byte-plus-short form, which fills
		 * both array slots with the same timestamp, format and source IDs.
		 */
		public Immutable( IVideoPicture $content, long $timestampInNs, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $srcIDS );
		}

		public Immutable( BufferedImage $content, long $timestampInNs, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $srcIDS );
		}

		public Immutable( IAudioSamples $content, long $timestampInNs, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $srcIDS );
		}

		public Immutable( byte[] $content, long $timestampInNs, AudioFormat $format, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $format, $srcIDS );
		}

		public Immutable( short[] $content, long $timestampInNs, AudioFormat $format, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $format, $srcIDS );
		}

		public Immutable(
			byte[] $content,
			AudioFormat $format,
			long $ptsInNs,
			long $dtsInNs,
			Set<String> $srcIDS )
		{
			super.pack( $content, $format, $ptsInNs, $dtsInNs, $srcIDS );
		}

		public Immutable(
			IPacket $content,
			AudioFormat $format,
			long $ptsInNs,
			long $dtsInNs,
			Set<String> $srcIDS )
		{
			super.pack( $content, $format, $ptsInNs, $dtsInNs, $srcIDS );
		}

		public Immutable(
			IPacket $content,
			long $ptsInNs,
			long $dtsInNs,
			Set<String> $srcIDS )
		{
			super.pack( $content, $ptsInNs, $dtsInNs, $srcIDS );
		}

		public Immutable( byte[] $byteContent, short[] $shortContent, long $timestampInNs, AudioFormat $format,
			Set<String> $srcIDS )
		{
			super.pack( $byteContent, $timestampInNs, $format, $srcIDS );
			super.pack( $shortContent, $timestampInNs, $format, $srcIDS );
		}

		/**
		 * Each type listed by the source is repacked here from the source's own content objects,
		 * without calling clone on them, so no copy is made in this constructor.
		 */
		public Immutable( Packets $packet )
		{
			// types() is the source's key view, so only types in its map while this loop runs are
			// taken over.
			for (final MediaData.TYPE type : $packet.types())
			{
				switch( type )
				{
					case AUDIO_BYTE_ARRAY: {
						MediaData.Packet.Audio.ByteArray aBytePacket = $packet.asAudioByteArrayPacket();
						super.pack( aBytePacket.content(), aBytePacket.timestampInNs(), aBytePacket.audioFormat(),
							aBytePacket.sourceIDS() );
						break;
					}
					case AUDIO_SAMPLES: {
						Packet.AudioSamples aSamplePacket = $packet.asAudioSamplesPacket();
						super.pack( aSamplePacket.content(), aSamplePacket.timestampInNs(), aSamplePacket.sourceIDS() );
						break;
					}
					case AUDIO_SHORT_ARRAY: {
						MediaData.Packet.Audio.ShortArray aShortpacket = $packet.asAudioShortArrayPacket();
						super.pack( aShortpacket.content(), aShortpacket.timestampInNs(), aShortpacket.audioFormat(),
							aShortpacket.sourceIDS() );
						break;
					}
					case ENCODED_AUDIO_BYTE_ARRAY: {
						MediaData.Packet.Audio.EncodedByteArray encodedAByteArrayPacket = $packet.asEncodedAudioByteArrayPacket();
						super.pack( encodedAByteArrayPacket.content(), encodedAByteArrayPacket.audioFormat(),
							encodedAByteArrayPacket.ptsInNs(), encodedAByteArrayPacket.dtsInNs(),
							encodedAByteArrayPacket.sourceIDS() );
						break;
					}
					case ENCODED_AUDIO_PACKET: {
						Packet.EncodedAudioPacket encodedAPacket = $packet.asEncodedAudioPacket();
						super.pack( encodedAPacket.content(), encodedAPacket.audioFormat(), encodedAPacket.ptsInNs(),
							encodedAPacket.dtsInNs(),
							encodedAPacket.sourceIDS() );
						break;
					}
					case BUFFERED_IMAGE: {
						MediaData.Packet.Video.AWTBufferedImage bIPacket = $packet.asAWTBufferedImagePacket();
						super.pack( bIPacket.content(), bIPacket.timestampInNs(), bIPacket.sourceIDS() );
						break;
					}
					case VIDEO_PICTURE: {
						Packet.VideoPicture vPicPacket = $packet.asVideoPicturePacket();
						super.pack( vPicPacket.content(), vPicPacket.timestampInNs(),
							vPicPacket.sourceIDS() );
						break;
					}
					case ENCODED_VIDEO_PACKET: {
						Packet.EncodedVideoPacket encodedVPacket = $packet.asEncodedVideoPacket();
						super.pack( encodedVPacket.content(), encodedVPacket.ptsInNs(), encodedVPacket.dtsInNs(),
							encodedVPacket.sourceIDS() );
						break;
					}
					// Types not matched above are ignored.
					default:
						break;
				}
			}
		}
	}
	
	//
	//
	// ------------------------------------------------------------------------------------------------------------------------
	//
	
	static class AtomicRefCounted 
		extends RefCounted.Atomic<Packets> implements Packets { 
	
		/**
		 * Per-instance log of Increment, Decrement and Cleanup events, the first two with a call
		 * stack and only while watching; every write and the watcher's read synchronize on the
		 * list itself.
		 */
		public ArrayList<String>          _refLog = new ArrayList<String>();
		
		//
		// ref counted objects hosted by watcher
		//
		private static class WatchedRefCounted {
			public AtomicRefCounted _refCounted;
			public String           _creationStack;
			/**
			 * Creation time is kept twice: nanoTime for the age test and currentTimeMillis for the
			 * Date in the log, since nanoTime has no fixed origin.
			 */
			public long             _creationTimeNS;
			public long             _creationTimeMillis;
			
			public WatchedRefCounted( AtomicRefCounted $refCounted,
			                          String           $creationStack,
			                          long             $creationTimeNS,
			                          long             $creationTimeMillis ) {
				_refCounted = $refCounted;
				_creationStack = $creationStack;
				_creationTimeNS = $creationTimeNS;
				_creationTimeMillis = $creationTimeMillis;
			}
		}

		/**
		 * Age threshold in seconds; the watcher scales it by 1e9 and compares the result with
		 * nanosecond ages.
		 */
		private static float                     _watchTimeout = 2.0f;
		/**
		 * Registry of instances created while watching; every access synchronizes on the list.
		 */
		private static ArrayList<WatchedRefCounted> _watchedRefCounted = new ArrayList<WatchedRefCounted>();
		private static Thread                    _watcherThread;
		private static final Logger              LOGGER = Logger.getLogger( AtomicRefCounted.class.getName() );
		/**
		 * Gates both registration in the constructor and stack logging in increment and decrement;
		 * instances built while it is false are never watched.
		 */
		private static boolean                   _watchingRefCounted = false;
		
		//
		// checks for long lived ref counted objects
		//
		public static void startRefCountedWatcher() {
			// The flag is set before the thread starts, so the loop condition holds on its first
			// check and instances created from now on register.
			LOGGER.info("\nStarting AtomicRefCounted watcher thread...\n");
			_watchingRefCounted = true;
			_watcherThread = new Thread( new Runnable() {
				public void run() {
					while ( _watchingRefCounted == true ) {
						// Scans every 500 ms; an interrupt only cuts the sleep short, so the
						// thread ends only through the flag.
						try{ Thread.sleep( 500 ) ; } catch ( InterruptedException $exception) {};
						try {
							// Survivors are collected here and swapped in below, so the registry
							// is not changed while it is being iterated.
							ArrayList<WatchedRefCounted> newList = new ArrayList<AtomicRefCounted.WatchedRefCounted>();
							LOGGER.info( "\n********************************************\nChecking for old RefCounted objects still alive...\n********************************************\n\n");
							synchronized ( _watchedRefCounted ) {
								int oldLiveObjectCount = 0;
								int expiredObjectCount = 0;
								// Each entry takes one of three exits: older than the timeout and
								// still referenced is logged with its ref log and then dropped, so
								// it is reported at most once; no references left is dropped as
								// deleted; young and referenced is kept. Null entries are dropped.
								for ( WatchedRefCounted watched : _watchedRefCounted ) {
									if ( watched != null && watched._refCounted != null ) {
										long nowNs =  System.nanoTime();
										// Example: created at 1.0e9 ns and checked at 3.5e9 ns
										// gives an age of 2.5e9, which exceeds 2.0 times 1e9, so
										// with one reference left the object is reported and
										// dropped.
										if ( (nowNs - watched._creationTimeNS) > (_watchTimeout*1e9f )&& watched._refCounted.numbRefs() > 0 ) {
											LOGGER.info( String.format("Old refcounted still alive [id %d, created %s] with %d references. creation stack: %s\n",
																		 System.identityHashCode(watched._refCounted), new Date(watched._creationTimeMillis),
											                             watched._refCounted.numbRefs(), watched._creationStack) );
											//
											// print log
											//
											LOGGER.info("\nRef change log:\n");
											// Locks the object's log so concurrent increments or
											// decrements cannot change it while it is printed.
											synchronized ( watched._refCounted._refLog ) {
												for ( String log : watched._refCounted._refLog ) {
													LOGGER.info( log );
												}
											}
											oldLiveObjectCount += 1;
										} else if ( watched._refCounted.numbRefs() <= 0 ){
											LOGGER.info( String.format( "\nForgetting deleted RefCounted (id %d).",
											                             System.identityHashCode( watched._refCounted ) ) );
											expiredObjectCount += 1;
											
										} else {
											newList.add(watched);
										}
									}
								}
								// Replacing the contents under the same lock leaves only young,
								// referenced entries for the next pass.
								_watchedRefCounted.clear();
								_watchedRefCounted.addAll( newList );
								LOGGER.info( String.format( "\nRefCountedWatcher found %d old RefCounted objects and %d expired RefCounted objects.", oldLiveObjectCount, expiredObjectCount ) );
							}
						} catch ( Exception $exception ) {
							LOGGER.log( Level.WARNING, $exception.getLocalizedMessage(), $exception );
						}
					}
				}
			} );
			_watcherThread.start();
		}
		public static void stopRefCountedWatcher() {
			// The thread notices only at its next loop check, after up to one sleep and one scan;
			// registration and stack logging stop at once for later calls.
			_watchingRefCounted = false;
		}
		
		public static AtomicRefCounted create( Packets $packet ) {
			return new AtomicRefCounted( $packet );
		}
		
		/**
		 * The wrapped packets; every Packets method below forwards to it, while the count itself
		 * is handled by the base class.
		 */
		private final Packets          _packetDelegate;
		
		public AtomicRefCounted( Packets $packet ) 
		{
			super( $packet );
			_packetDelegate = $packet;
			// While watching, the full current stack is turned into one string and the instance is
			// registered with both creation times.
			if ( _watchingRefCounted ) {
				StringBuilder     sb = new StringBuilder();
				StackTraceElement stack[] = Thread.currentThread().getStackTrace();
				for ( int i=0; i<stack.length; i++ ) {
					StackTraceElement element = stack[i];
					sb.append( element.getClassName() ).append(".").append( element.getMethodName() ).append(":").append( element.getLineNumber() );
					if ( i < stack.length-1 )
						sb.append( "; " );
				}				
				WatchedRefCounted watched = new WatchedRefCounted( this, sb.toString(), System.nanoTime(), System.currentTimeMillis() );
				synchronized( _watchedRefCounted ) {
					_watchedRefCounted.add( watched );
				}
			}
		}
		
		/**
		 * Records the caller's stack, when watching, before the base class changes the count, and
		 * returns the base result unchanged.
		 */
		public int increment() {
			if ( _watchingRefCounted ) {
				StringBuilder     sb = new StringBuilder();
				StackTraceElement stack[] = Thread.currentThread().getStackTrace();
				for ( int i=0; i<stack.length; i++ ) {
					StackTraceElement element = stack[i];
					sb.append( element.getClassName() ).append(".").append( element.getMethodName() ).append(":").append( element.getLineNumber() );
					if ( i < stack.length-1 )
						sb.append( "; " );
				}				
				synchronized ( _refLog ) {
					_refLog.add("Increment: " + sb);
				}
			}
			return super.increment();
		}
		
		/**
		 * Same as increment, but logged as Decrement.
		 */
		public int decrement() {
			if ( _watchingRefCounted ) {
				StringBuilder     sb = new StringBuilder();
				StackTraceElement stack[] = Thread.currentThread().getStackTrace();
				for ( int i=0; i<stack.length; i++ ) {
					StackTraceElement element = stack[i];
					sb.append( element.getClassName() ).append(".").append( element.getMethodName() ).append(":").append( element.getLineNumber() );
					if ( i < stack.length-1 )
						sb.append( "; " );
				}				
				synchronized ( _refLog ) {
					_refLog.add("Decrement: " + sb);
				}
			}
			return super.decrement();
		}

		@Override
		public boolean isPopulated()
		{
			return _packetDelegate.isPopulated();
		}

		@Override
		public Set<MediaData.TYPE> types()
		{
			return _packetDelegate.types();
		}

		@Override
		public void delete()
		{
			// Deletes the wrapped packets directly, whatever the current count is.
			_packetDelegate.delete();
		}

		@Override
		public Packets clone( boolean $isShallow )
		{
			// The delegate's clone is returned as is, not wrapped in a new counter.
			return _packetDelegate.clone( $isShallow );
		}

		@Override
		public Packets cloneOnly( boolean $isShallow, MediaData.TYPE... $types )
		{
			return _packetDelegate.cloneOnly( $isShallow, $types );
		}

		@Override
		public Packets cloneAudioFrames( boolean $isShallow )
		{
			return _packetDelegate.cloneAudioFrames( $isShallow );
		}

		@Override
		public Packets cloneVideoFrames( boolean $isShallow )
		{
			return _packetDelegate.cloneVideoFrames( $isShallow );
		}

		@Override
		public Map<MediaData.TYPE, MediaData.Packet> asMap()
		{
			return _packetDelegate.asMap();
		}

		@Override
		public Iterator<Map.Entry<MediaData.TYPE, MediaData.Packet>> iterate()
		{
			return _packetDelegate.iterate();
		}

		@Override
		public Packet.AudioSamples asAudioSamplesPacket()
		{
			return _packetDelegate.asAudioSamplesPacket();
		}

		@Override
		public MediaData.Packet.Audio.ByteArray asAudioByteArrayPacket()
		{
			return _packetDelegate.asAudioByteArrayPacket();
		}

		@Override
		public MediaData.Packet.Audio.ShortArray asAudioShortArrayPacket()
		{
			return _packetDelegate.asAudioShortArrayPacket();
		}

		@Override
		public MediaData.Packet.Audio.EncodedByteArray asEncodedAudioByteArrayPacket()
		{
			return _packetDelegate.asEncodedAudioByteArrayPacket();
		}

		@Override
		public Packet.EncodedAudioPacket asEncodedAudioPacket()
		{
			return _packetDelegate.asEncodedAudioPacket();
		}

		@Override
		public Packet.EncodedVideoPacket asEncodedVideoPacket()
		{
			return _packetDelegate.asEncodedVideoPacket();
		}

		@Override
		public Packet.VideoPicture asVideoPicturePacket()
		{
			return _packetDelegate.asVideoPicturePacket();
		}

		@Override
		public MediaData.Packet.Video.AWTBufferedImage asAWTBufferedImagePacket()
		{
			return _packetDelegate.asAWTBufferedImagePacket();
		}

		@Override
		public void onNoReferences( Packets $data )
		{
			synchronized ( _refLog ) {
				// Cleanup is logged even when the watcher is off; the given data is deleted
				// afterwards.
				_refLog.add("Cleanup");
			}
			$data.delete();
		}
		
		public String toString()
		{
			// Uses the delegate's map, so the output lists the wrapped instance's populated types.
			return getClass().getName() + "[packets=" + asMap() + "]";
		}
		
	}
	
	
	//
	//
	// ------------------------------------------------------------------------------------------------------------------------
	//

	/**
	 * The client must count references to the instances
	 * of this class.
	 */
	static class ImmutableRefCounted
		extends AtomicRefCounted
	{
		/**
		 * Accepts only Immutable packets; everything else behaves as in AtomicRefCounted.
		 */
		public ImmutableRefCounted( Immutable $packet ) 
		{
			super( $packet );
		}
	}
	
	//
	//
	// ------------------------------------------------------------------------------------------------------------------------
	//

	static class Mutable
		extends Packets.Abstract
	{

		/**
		 * Starts with every slot empty, and isPopulated stays false until a pack succeeds.
		 */
		public Mutable()
		{
			super();
		}

		public Mutable( IVideoPicture $content, long $timestampInNs, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $srcIDS );
		}

		public Mutable( BufferedImage $content, long $timestampInNs, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $srcIDS );
		}

		public Mutable( IAudioSamples $content, long $timestampInNs, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $srcIDS );
		}

		public Mutable( byte[] $content, long $timestampInNs, AudioFormat $format, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $format, $srcIDS );
		}

		public Mutable( short[] $content, long $timestampInNs, AudioFormat $format, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $format, $srcIDS );
		}

		public Mutable( byte[] $byteContent, short[] $shortContent, long $timestampInNs, AudioFormat $format,
			Set<String> $srcIDS )
		{
			super.pack( $byteContent, $timestampInNs, $format, $srcIDS );
			super.pack( $shortContent, $timestampInNs, $format, $srcIDS );
		}

		/**
		 * The public pack overloads cover five of the eight types; the encoded forms have no
		 * public overload here and are set only through the protected ones in Abstract.
		 */
		public void pack( IAudioSamples $content, long $timestampInNs, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $srcIDS );
		}

		public void pack( byte[] $content, long $timestampInNs, AudioFormat $format, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $format, $srcIDS );
		}

		public void pack( short[] $content, long $timestampInNs, AudioFormat $format, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $format, $srcIDS );
		}

		public void pack( IVideoPicture $content, long $timestampInNs, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $srcIDS );
		}

		public void pack( BufferedImage $content, long $timestampInNs, Set<String> $srcIDS )
		{
			super.pack( $content, $timestampInNs, $srcIDS );
		}
	
	}

	//
	//
	// ------------------------------------------------------------------------------------------------------------------------
	//

	/**
	 * Packet types.
	 */
	static interface Packet
	{
		//
		//
		// ------------------------------------------------------------------------------------------------------------------------
		//

		final static class AudioSamples
			extends MediaData.Packet.Audio.Abstract<IAudioSamples>
		{

			public AudioSamples()
			{
				super();
			}

			/**
			 * Stamps with System.nanoTime, a monotonic clock with no fixed origin, not wall time.
			 */
			public AudioSamples( IAudioSamples $content, Set<String> $srcIDS )
			{
				this( $content, System.nanoTime(), $srcIDS );
			}

			public AudioSamples( IAudioSamples $content, long $timestampInNs, Set<String> $srcIDS )
			{
				pack( $content, $timestampInNs, $srcIDS );
			}

			/**
			 * When $isShallow is false, the other packet is cloned first so this packet gets its
			 * own copy; when true, its content object is reused as it is.
			 */
			protected void pack( AudioSamples $packet, boolean $isShallow )
			{
				// create packet
				$packet = $isShallow ? $packet : $packet.clone( $isShallow );
				pack( $packet.content(), $packet.timestampInNs(), $packet.sourceIDS() );
			}

			protected void pack( IAudioSamples $content, long $timestampInNs, Set<String> $srcIDS )
			{
				// The content's getSize is passed as the size, and the audio format is derived
				// from the samples themselves.
				super.pack( MediaData.TYPE.AUDIO_SAMPLES, $content, $content.getSize(), $timestampInNs, $srcIDS,
					toAudioFormat( $content ) );
			}

			@Override
			public AudioSamples clone( boolean $isShallow )
			{
				return clone( $isShallow, timestampInNs() );
			}

			@Override
			public AudioSamples clone( boolean $isShallow, long $timestampInNs )
			{
				// Shallow clones take a new Xuggler reference to the same native samples; deep
				// clones copy the data through the factory.
				final IAudioSamples samples = $isShallow ? content().copyReference()
					: MediaDataUtils.AudioSamples.Factory.copy( content() );
				AudioSamples audioSamples = new AudioSamples( samples, $timestampInNs, sourceIDS() );
				audioSamples.pack( samples, $timestampInNs, sourceIDS() );
				return audioSamples;
			}

			@Override
			public void delete()
			{
				// An unpopulated packet returns without touching its content, which also covers
				// content that fails validation.
				if (!isPopulated()) { return; }
				super.delete();
				content().delete();
			}

			@Override
			public boolean isPopulated()
			{
				// Requires both the base state and a valid sample object, so content that fails
				// validation counts as empty.
				return super.isPopulated() && MediaDataUtils.AudioSamples.Validate.isValid( content() );
			}

			@Override
			protected AudioFormat toAudioFormat( IAudioSamples $content )
			{
				//
				// the audio format data types are signed
				// with the exception of u8, which is unsigned
				//
				boolean signed = true;
				// Only unsigned 8-bit, packed or planar, clears the signed flag.
				switch( $content.getFormat() )
				{
					case FMT_U8: {
						signed = false;
						break;
					}
					case FMT_U8P: {
						signed = false;
						break;
					}
					default:
						break;
				}
				// Example: 44100 Hz, 16-bit, 2-channel samples give AudioFormat(44100, 16, 2,
				// signed, little-endian): the samples' bytes are in the coder's native order.
				return new AudioFormat( $content.getSampleRate(), (int) $content.getSampleBitDepth(),
					$content.getChannels(), signed, false );
			}
		}

		//
		//
		// ------------------------------------------------------------------------------------------------------------------------
		//

		final static class EncodedAudioPacket
			extends MediaData.Packet.Audio.Abstract<IPacket>
			implements
				MediaData.Encoded
		{
			/**
			 * Holds pts and dts; pack also passes pts to the base as its timestamp.
			 */
			private MediaData.Encoded.Mixin _encoded;

			public EncodedAudioPacket()
			{
				super();
				_encoded = new MediaData.Encoded.Mixin();
			}

			public EncodedAudioPacket( IPacket $content, AudioFormat $format, long $ptsInNs, long $dtsInNs,
				Set<String> $srcIDS )
			{
				this();
				pack( $content, $format, $ptsInNs, $dtsInNs, $srcIDS );
			}

			/**
			 * When encoding from decoded samples, their single timestamp becomes both pts and dts.
			 */
			public EncodedAudioPacket( IPacket $content, MediaData.Packet.Audio.Abstract<?> $samples )
			{
				this();
				pack( $content, $samples.audioFormat(), $samples.timestampInNs(), $samples.timestampInNs(),
					$samples.sourceIDS() );
			}

			/**
			 * Same shallow-or-copy choice as the decoded samples form.
			 */
			protected void pack( EncodedAudioPacket $packet, boolean $isShallow )
			{
				$packet = $isShallow ? $packet : $packet.clone( $isShallow );
				pack( $packet.content(), $packet.audioFormat(), $packet.ptsInNs(), $packet.dtsInNs(),
					$packet.sourceIDS() );
			}

			protected void pack( IPacket $content, AudioFormat $format, long $ptsInNs, long $dtsInNs, Set<String> $srcIDS )
			{
				// pts is passed as the base timestamp, so timestampInNs() and ptsInNs() agree
				// after a pack.
				super.pack( MediaData.TYPE.ENCODED_AUDIO_PACKET, $content, $content.getSize(), $ptsInNs, $srcIDS,
					$format );
				_encoded.ptsInNs( $ptsInNs );
				_encoded.dtsInNs( $dtsInNs );
			}

			@Override
			public void delete()
			{
				if (!isPopulated()) { return; }
				super.delete();
				content().delete();
			}

			@Override
			public EncodedAudioPacket clone( boolean $isShallow )
			{
				return clone( $isShallow, timestampInNs() );
			}

			@Override
			public EncodedAudioPacket clone( boolean $isShallow, long $timestampInNs )
			{
				// The packet is copied shallow or deep according to $isShallow, while the format
				// goes through a copy call in both cases.
				IPacket samples = MediaDataUtils.Packet.Factory.copy( content(), $isShallow );
				AudioFormat format = MediaData.Utils.Audio.copy( audioFormat() );
				// The given timestamp becomes the new pts while dts keeps this packet's value.
				// Example: cloning a packet with pts 4e9 and dts 3e9 using 5e9 gives pts 5e9 and
				// dts 3e9.
				return new EncodedAudioPacket( samples, format, $timestampInNs, dtsInNs(), sourceIDS() );
			}

			@Override
			public boolean isPopulated()
			{
				// Null or zero-size content counts as empty, even when the base state is set.
				return super.isPopulated() && content() != null && content().getSize() > 0;
			}

			public long ptsInNs()
			{
				return _encoded.ptsInNs();
			}

			public long dtsInNs()
			{
				return _encoded.dtsInNs();
			}

		}

		//
		//
		// ------------------------------------------------------------------------------------------------------------------------
		//

		final static class EncodedVideoPacket
			extends MediaData.Packet.Abstract<IPacket>
			implements
				MediaData.Encoded
		{
			/**
			 * Holds pts and dts; pack also passes pts to the base as its timestamp.
			 */
			private MediaData.Encoded.Mixin _encoded;

			public EncodedVideoPacket()
			{
				super();
				_encoded = new MediaData.Encoded.Mixin();
			}

			public EncodedVideoPacket( IPacket $content, long $ptsInNs, long $dtsInNs, Set<String> $srcIDS )
			{
				this();
				pack( $content, $ptsInNs, $dtsInNs, $srcIDS );
			}

			protected void pack( EncodedVideoPacket $packet, boolean $isShallow )
			{
				$packet = $isShallow ? $packet : $packet.clone( $isShallow );
				pack( $packet.content(), $packet.ptsInNs(), $packet.dtsInNs(), $packet.sourceIDS() );
			}

			protected void pack( IPacket $content, long $ptsInNs, long $dtsInNs, Set<String> $srcIDS )
			{
				// Same as the audio form but without a format.
				super.pack( MediaData.TYPE.ENCODED_VIDEO_PACKET, $content, $content.getSize(), $ptsInNs, $srcIDS );
				_encoded.ptsInNs( $ptsInNs );
				_encoded.dtsInNs( $dtsInNs );
			}

			@Override
			public void delete()
			{
				if (!isPopulated()) { return; }
				super.delete();
				content().delete();
			}

			@Override
			public EncodedVideoPacket clone( boolean $isShallow )
			{
				return clone( $isShallow, timestampInNs() );
			}

			@Override
			public EncodedVideoPacket clone( boolean $isShallow, long $timestampInNs )
			{
				IPacket data = MediaDataUtils.Packet.Factory.copy( content(), $isShallow );
				// As in the audio form, the new timestamp replaces pts and dts is kept.
				return new EncodedVideoPacket( data, $timestampInNs, dtsInNs(), sourceIDS() );
			}

			@Override
			public boolean isPopulated()
			{
				// Null or zero-size content counts as empty.
				return super.isPopulated() && content() != null && content().getSize() > 0;
			}

			public long ptsInNs()
			{
				return _encoded.ptsInNs();
			}

			public long dtsInNs()
			{
				return _encoded.dtsInNs();
			}
		}

		//
		//
		// ------------------------------------------------------------------------------------------------------------------------
		//

		final static class VideoPicture
			extends MediaData.Packet.Abstract<IVideoPicture>
		{

			public VideoPicture()
			{
				super();
			}

			public VideoPicture( IVideoPicture $content, Set<String> $srcIDS )
			{
				this( $content, System.nanoTime(), $srcIDS );
			}

			public VideoPicture( IVideoPicture $content, long $timestampInNs, Set<String> $srcIDS )
			{
				// Builds through the base constructor rather than pack; both pass VIDEO_PICTURE
				// and the picture's getSize.
				super( MediaData.TYPE.VIDEO_PICTURE, $content, $content.getSize(), $timestampInNs, $srcIDS );
			}

			protected void pack( VideoPicture $packet, boolean $isShallow )
			{
				$packet = $isShallow ? $packet : $packet.clone( $isShallow );
				pack( $packet.content(), $packet.timestampInNs(), $packet.sourceIDS() );
			}

			protected void pack( IVideoPicture $content, Set<String> $srcIDS )
			{
				// Stamps with System.nanoTime when no timestamp is given.
				pack( $content, System.nanoTime(), $srcIDS );
			}

			protected void pack( IVideoPicture $content, long $timestampInNs, Set<String> $srcIDS )
			{
				super.pack( MediaData.TYPE.VIDEO_PICTURE, $content, $content.getSize(), $timestampInNs, $srcIDS );
			}

			@Override
			public VideoPicture clone( boolean $isShallow )
			{
				return clone( $isShallow, timestampInNs() );
			}

			@Override
			public VideoPicture clone( boolean $isShallow, long $timestampInNs )
			{
				// Shallow clones take a new reference to the same native picture; deep clones copy
				// the frame.
				final IVideoPicture frame = $isShallow ? content().copyReference()
					: MediaDataUtils.VideoPicture.copy( content() );
				return new VideoPicture( frame, $timestampInNs, sourceIDS() );
			}

			@Override
			public void delete()
			{
				if (!isPopulated()) { return; }
				super.delete();
				content().delete();
			}

			@Override
			public boolean isPopulated()
			{
				// A picture that fails validation makes the packet count as empty, so Abstract
				// drops its type from the map.
				return super.isPopulated() && MediaDataUtils.VideoPicture.Validate.isValid( content() );
			}

		}
	}

	/**
	 * Static queries that read only types() and asMap(), so they work on any implementation,
	 * including the counted wrapper.
	 */
	static class Utils
	{
		public static boolean hasAudio( Packets $packets )
		{
			for (final MediaData.TYPE type : $packets.types())
			{
				// Returns on the first audio type found; an empty type set gives false.
				if (MediaData.TYPE.isAudio( type )) { return true; }
			}
			return false;
		}

		public static boolean hasVideo( Packets $packets )
		{
			for (final MediaData.TYPE type : $packets.types())
			{
				if (MediaData.TYPE.isVideo( type )) { return true; }
			}
			return false;
		}

		public static boolean hasOnlyAudio( Packets $packets )
		{
			// An empty instance gives false for both hasOnlyAudio and hasOnlyVideo.
			return hasAudio( $packets ) && !hasVideo( $packets );
		}

		public static boolean hasOnlyVideo( Packets $packets )
		{
			return hasVideo( $packets ) && !hasAudio( $packets );
		}

		public static boolean isPopulated( Packets $packets )
		{
			// Null-safe, and based on types() rather than the isPopulated flag.
			return $packets != null && !$packets.types().isEmpty();
		}

		public static Set<String> getSourceIDs( Packets $packets )
		{
			// Collects the union of the source IDs of every packet in the map and returns it as an
			// immutable copy.
			final Set<String> sourceIDs = Sets.newHashSet();
			for (final Map.Entry<MediaData.TYPE, MediaData.Packet> packet : $packets.asMap().entrySet())
			{
				sourceIDs.addAll( packet.getValue().sourceIDS() );
			}
			return ImmutableSet.copyOf( sourceIDs );
		}

		public static String getSourceID( Packets $packets )
		{
			final List<String> sourceIDs = Lists.newArrayList( getSourceIDs( $packets ) );
			// With several IDs, the one returned follows the hash set's iteration order, so no
			// rule here picks it; with no IDs the result is null.
			return !sourceIDs.isEmpty() ? sourceIDs.get( 0 ) : null;
		}
	}

}
