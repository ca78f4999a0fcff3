/*
 * Tests Packets containers. Clones carry each populated media slot with its times and source IDs,
 * and deep clones own their picture bytes while shallow clones share them. Mixed containers report
 * which kinds they hold, and a reference-counted wrapper releases its content on the last
 * decrement.
 */
package com.obmevan.share.xuggler_commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.obmevan.share.media.commons.MediaData;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.util.EnumSet;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

class PacketsTest
{
	private static final AudioFormat PCM = new AudioFormat( 44100, 16, 1, true, false );

	/**
	 * Makes an 8x8 YUV420P picture filled with grey; the tests expect its first luma byte to be
	 * 127.
	 */
	private static IVideoPicture grey()
	{
		return MediaDataUtils.VideoPicture.Factory.makeAndFill( IPixelFormat.Type.YUV420P, 8, 8, Color.GRAY ).get();
	}

	@Test
	void cloneCarriesEveryPopulatedSlotIncludingEncodedAudioBytes()
	{
		final byte[] aac = { 1, 2, 3, 4 };
		final Packets.Immutable encoded = new Packets.Immutable( aac, PCM, 1000L, 900L, ImmutableSet.of( "card" ) );

		// A deep clone, so the encoded bytes must be equal but held in a new array.
		final Packets clone = encoded.clone( false );

		assertEquals( EnumSet.of( MediaData.TYPE.ENCODED_AUDIO_BYTE_ARRAY ), EnumSet.copyOf( clone.types() ) );
		assertArrayEquals( aac, clone.asEncodedAudioByteArrayPacket().content() );
		assertNotSame( aac, clone.asEncodedAudioByteArrayPacket().content() );
		assertEquals( 900L, clone.asEncodedAudioByteArrayPacket().dtsInNs() );
		assertEquals( "card", Packets.Utils.getSourceID( clone ) );
	}

	@Test
	void deepCloneOfAPictureOwnsItsBytesWhileAShallowOneSharesThem()
	{
		final IVideoPicture picture = grey();
		final Packets.Mutable packets = new Packets.Mutable( picture, 5L, ImmutableSet.of( "cam" ) );

		// The write below reaches the source after both clones exist, so only the shallow clone
		// sees 7.
		final IVideoPicture deep = packets.cloneVideoFrames( false ).asVideoPicturePacket().content();
		final IVideoPicture shallow = packets.cloneVideoFrames( true ).asVideoPicturePacket().content();
		picture.put( new byte[] { 7 }, 0, 0, 1 );

		final byte[] first = new byte[1];
		deep.get( 0, first, 0, 1 );
		assertEquals( 127, first[0] );
		shallow.get( 0, first, 0, 1 );
		assertEquals( 7, first[0] );
		// The container holds video only, so an audio clone has no types.
		assertTrue( packets.cloneAudioFrames( false ).types().isEmpty() );
	}

	@Test
	void mixedPacketsReportWhatTheyHoldAndDeleteOnce()
	{
		final Packets.Mutable packets = new Packets.Mutable( new byte[] { 1, 2 }, 1L, PCM, ImmutableSet.of( "a" ) );
		assertTrue( Packets.Utils.hasOnlyAudio( packets ) );

		packets.pack( grey(), 2L, ImmutableSet.of( "b" ) );
		assertFalse( Packets.Utils.hasOnlyAudio( packets ) );
		assertFalse( Packets.Utils.hasOnlyVideo( packets ) );
		// Packing video adds its slot and its source to the audio container, so both source IDs
		// show.
		assertEquals( ImmutableSet.of( "a", "b" ), Packets.Utils.getSourceIDs( packets ) );

		packets.delete();
		assertFalse( packets.isPopulated() );
		assertFalse( packets.asVideoPicturePacket().isPopulated() );
	}

	@Test
	void refCountedPacketsAreReleasedWithTheLastReference()
	{
		// After the increment, two decrements are needed: the first leaves the content in place,
		// and the second releases it.
		final Packets.AtomicRefCounted counted = Packets.AtomicRefCounted.create( new Packets.Immutable( grey(), 3L, ImmutableSet.of( "c" ) ) );
		counted.increment();

		counted.decrement();
		assertTrue( counted.isPopulated() );
		counted.decrement();
		assertFalse( counted.isPopulated() );
		// assertSame works here because Java interns string literals, so the log's last entry must
		// be that same "Cleanup" constant.
		assertSame( "Cleanup", counted._refLog.get( counted._refLog.size() - 1 ) );
	}
}
