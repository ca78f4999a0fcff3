/*
 * Tests Packet's Mutable and Immutable forms. pack updates data, type, time unit and timestamp, or
 * restamps them. Packing null leaves the packet unpacked, and clear keeps only the source ID.
 * Shallow clones share the data, while deep clones copy byte arrays but not a StringBuilder
 * payload.
 */
package com.obmevan.cattura_media_commons.vos.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PacketTest {

	enum Kind { AUDIO, VIDEO }

	@Test
	void packKeepsTypeAndStampsTheTime() {
		// The arguments are source ID "cam", timestamp 5, unit milliseconds, type VIDEO and a
		// one-byte payload.
		final Packet.Mutable<Kind, byte[]> packet = new Packet.Mutable<>("cam", 5L, TimeUnit.MILLISECONDS, Kind.VIDEO, new byte[] {1});
		final long before = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
		// With true, only the data is replaced and the timestamp is restamped; the type and unit
		// stay.
		packet.pack(new byte[] {2, 3}, true);
		assertEquals(Kind.VIDEO, packet.getType());
		assertArrayEquals(new byte[] {2, 3}, packet.getData());
		assertEquals(TimeUnit.MILLISECONDS, packet.getTimeUnit());
		// The new stamp is no earlier than the reading taken just before pack.
		assertTrue(packet.getTimestamp() >= before);

		// The four-argument form replaces type, data, timestamp and unit together.
		packet.pack(Kind.AUDIO, new byte[] {4}, 7L, TimeUnit.SECONDS);
		assertEquals(Kind.AUDIO, packet.getType());
		assertEquals(7L, packet.getTimestamp());
		// With false the timestamp of 7 is kept.
		packet.pack(new byte[] {5}, false);
		assertEquals(7L, packet.getTimestamp());

		// Null data leaves the packet unpacked and its time unit null.
		packet.pack((byte[]) null, 9L);
		assertFalse(packet.isPacked());
		assertNull(packet.getTimeUnit());
		packet.clear();
		// clear drops the type, but the source ID set at construction survives.
		assertNull(packet.getType());
		assertEquals("cam", packet.getSourceID());
	}

	@Test
	void clonesCarryTheData() {
		final byte[] data = {1, 2, 3};
		final Packet.Mutable<Kind, byte[]> packet = new Packet.Mutable<>("mic", 11L, TimeUnit.NANOSECONDS, Kind.AUDIO, data);

		final Packet.Immutable<Kind, byte[]> shallow = packet.getShallowClone();
		// The shallow clone holds the very same array instance.
		assertSame(data, shallow.getData());
		assertTrue(shallow.isPacked());
		assertEquals(Kind.AUDIO, shallow.getType());
		assertEquals("mic", shallow.getSourceID());
		assertEquals(11L, shallow.getTimestamp());

		final Packet.Immutable<Kind, byte[]> deep = packet.getDeepClone(false);
		// The deep clone of a byte[] payload is a separate array with equal contents.
		assertNotSame(data, deep.getData());
		assertArrayEquals(data, deep.getData());
		assertEquals(TimeUnit.NANOSECONDS, deep.getTimeUnit());

		final Packet.Immutable<Kind, StringBuilder> shared = new Packet.Immutable<>("x", 1L, TimeUnit.SECONDS, Kind.VIDEO, new StringBuilder("s"));
		// A StringBuilder payload is not copied: the deep clone returns the same instance.
		assertSame(shared.getData(), shared.getDeepClone(false).getData());
	}
}
