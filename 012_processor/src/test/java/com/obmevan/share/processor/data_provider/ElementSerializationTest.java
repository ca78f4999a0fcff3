/*
 * Sends every element kind through the default serializer and back, checks that ElementList keeps
 * its mode, selection and defaults across serialization and edits, and checks that unknown or
 * mismatched content yields no element.
 */
package com.obmevan.share.processor.data_provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Link;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.Point;
import com.obmevan.share.processor.data_provider.elements.Range;
import com.obmevan.share.processor.data_provider.elements.RatioElement;
import com.obmevan.share.processor.data_provider.elements.Rectangle;
import com.obmevan.share.processor.data_provider.elements.SizeElement;
import com.obmevan.share.processor.data_provider.elements.TimeRange;
import com.obmevan.share.processor.data_provider.elements.Timestamp;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ElementSerializationTest {

	private final Element.Serializer serializer = new Element.Serializer.Default();

	/**
	 * Writes the element, reads it back, and requires the same class and identical text when the
	 * copy is written again, so a field dropped or altered on either side fails; the copy is
	 * returned for field checks.
	 */
	private Element roundTrip(Element $element) {
		final StringMimeType written = serializer.elementToString($element).get();
		final Element read = serializer.elementFromString(written).get();
		assertEquals($element.getClass(), read.getClass());
		assertEquals(written.getContent(), serializer.elementToString(read).get().getContent());
		return read;
	}

	/**
	 * Sets the shared ID, name and tags so every round trip also covers the common fields; returns
	 * the same element for chaining.
	 */
	private static <E extends Element> E named(E $element) {
		$element.setID("id-1");
		$element.setName("name-1");
		$element.setTags(List.of("a", "b"));
		return $element;
	}

	@Test
	void elementsSurviveSerializationRoundTrips() {
		final Point point = (Point) roundTrip(named(new Point(3, 4)));
		assertEquals(4, point.getY());
		assertEquals("id-1", point.getID());
		assertEquals(List.of("a", "b"), point.getTags());
		assertEquals(480, ((SizeElement) roundTrip(named(new SizeElement(640, 480)))).getHeight());
		assertEquals(9, ((RatioElement) roundTrip(named(new RatioElement(16, 9)))).getDenominator());
		// 1.7 trillion ms is far beyond the int range, so a field narrowed to int would not
		// survive.
		final long epochMs = 1_700_000_000_000L;
		assertEquals(epochMs, ((Timestamp) roundTrip(named(new Timestamp(epochMs, TimeUnit.MILLISECONDS)))).getTimestamp().getTimestamp());
		// These elements are checked only by roundTrip's class and text comparison.
		roundTrip(named(new TimeRange(new Timestamp(1, TimeUnit.SECONDS), new Timestamp(5, TimeUnit.SECONDS))));
		roundTrip(named(new Range(1, 10).setValue(4)));
		roundTrip(named(new Rectangle().setX(1).setY(2).setSize(30, 40)));
		roundTrip(named(new Link("title", "http://127.0.0.1/x")));
		roundTrip(named(new Asset("image/png", new File("/tmp/a.png"), "alias")));
		roundTrip(named(new Metadata("key", "value")));
		// Fully qualified because the element class imported here is also named AudioFormat; the
		// wrapped format is 48 kHz, 16-bit, stereo, signed, little-endian.
		roundTrip(named(new AudioFormat(new javax.sound.sampled.AudioFormat(48000f, 16, 2, true, false))));
		roundTrip(named(new VideoFrame().setSize(1280, 720).setFPS(25).setSourceID("cam").setPixelFormat("yuv420p")));
	}

	@Test
	void listsKeepTheirModeSelectionAndElements() {
		final ElementList<Point> list = new ElementList<>("points", ElementList.MODE.MULTI, new Point(1, 2), new Point(3, 4));
		// Both points are selected, so the copy must report indices 0 and 1 and keep the second
		// point's y of 4.
		list.selectIndices(0, 1);
		final ElementList<?> read = (ElementList<?>) roundTrip(named(list));
		assertEquals(ElementList.MODE.MULTI, read.getMode());
		assertEquals(List.of(0, 1), read.getSelectedIndices());
		assertEquals(4, ((Point) read.get(1)).getY());
	}

	@Test
	void removalsAndInsertionsKeepSelectionsAndDefaultsOnTheirElements() {
		final Point first = new Point(1, 2), second = new Point(3, 4), last = new Point(5, 6);
		final ElementList<Point> list = new ElementList<>("points", ElementList.MODE.MULTI, first, second, last);
		// Selects first and last and makes last the default; after index 0 is removed, last moves
		// to index 1 yet stays selected and default, so selections follow elements rather than
		// positions.
		list.selectIndices(0, 2);
		list.addToDefault(2);
		list.remove(0);
		assertEquals(List.of(last), list.getSelectedElements());
		assertEquals(List.of(last), list.getDefaultElements());
		final Iterator<Point> iterator = list.iterator();
		iterator.next();
		// The iterator removes second, now at index 0, which was not selected, so last alone stays
		// selected.
		iterator.remove();
		assertEquals(List.of(last), list.getSelectedElements());
		// Inserting at 0 pushes last back to index 2; the selection still names last, not whatever
		// now sits at its old index.
		list.add(0, first);
		assertEquals(List.of(last), list.getSelectedElements());
		// Removing last by value also drops it from the defaults.
		list.remove(last);
		assertTrue(list.getDefaultElements().isEmpty());
	}

	@Test
	void unknownOrMismatchedContentIsNotBuilt() {
		final StringMimeType point = serializer.elementToString(new Point(1, 1)).get();
		// Text written for a Point is refused when a SizeElement is asked for.
		assertFalse(serializer.elementFromString(point, SizeElement.class).isPresent());
		// Neither an unknown class name nor a non-string class field builds anything.
		assertFalse(serializer.elementFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{\"@class\":\"no.such.Element\"}")).isPresent());
		assertFalse(serializer.elementFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{\"@class\":5}")).isPresent());
		// Malformed JSON makes populate return false.
		assertFalse(new Point().populate(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{broken")));
		// A bare number is accepted when read as a Primitive.
		assertTrue(serializer.elementFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "42"), com.obmevan.share.processor.data_provider.elements.Primitive.class).isPresent());
	}
}
