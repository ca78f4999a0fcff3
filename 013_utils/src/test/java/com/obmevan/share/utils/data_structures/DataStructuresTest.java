/*
 * Tests the data holders and validation helpers through their public calls only: Either, Cached
 * built from a supplier or a constructor, Tuple.Maybe, and Validate's rules. Each test builds its
 * own objects, so no state is shared between tests.
 */
package com.obmevan.share.utils.data_structures;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.obmevan.share.utils.validate.Validate;
import org.junit.jupiter.api.Test;

class DataStructuresTest {

    @Test
    void eitherCarriesAValueOrAnError() {
        Either<String> value = Either.make("v");
        assertEquals("v", value.or("x"));
        assertEquals("v", value.getOrRethrow());
        // With no error stored, rethrow() returns false rather than throwing.
        assertFalse(value.rethrow());

        IOException cause = new IOException("boom");
        Either<String> error = Either.make("reading", cause, "stale");
        assertTrue(error.hasError());
        // This Either holds both the value "stale" and a cause, and the expected exception wraps
        // that cause, so the error decides the outcome.
        RuntimeException thrown = assertThrows(RuntimeException.class, error::getOrRethrow, "an error wins over a value");
        assertSame(cause, thrown.getCause());
        assertEquals("x", new Either<String>().or("x"));
    }

    @Test
    void cachedBuildsOnceUntilInvalidated() {
        AtomicInteger builds = new AtomicInteger();
        Cached<Integer> cached = Cached.Default.make(builds::incrementAndGet);
        assertEquals(1, cached.get());
        assertEquals(1, cached.get());
        cached.invalidate();
        assertEquals(2, cached.get());
        cached.set(42);
        assertEquals(42, cached.get());
        // There are only two builds: the first get and the one after invalidate. set(42) stores a
        // value without calling the supplier.
        assertEquals(2, builds.get());

        AtomicInteger attempts = new AtomicInteger();
        Cached<String> failing = Cached.Default.make(() -> {
            if (attempts.incrementAndGet() == 1) throw new IllegalStateException("first try fails");
            return "ok";
        });
        assertThrows(IllegalStateException.class, failing::get);
        // The first attempt throws, and the next get calls the supplier again instead of
        // remembering the failure.
        assertEquals("ok", failing.get(), "a failure is not cached");

        Cached<StringBuilder> byConstructor = Cached.Default.of(StringBuilder.class, "abc");
        assertEquals("abc", byConstructor.get().toString());
        assertSame(byConstructor.get(), byConstructor.get());
        // ArrayList has no constructor that takes a String, so this must end in a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> Cached.Default.of(ArrayList.class, "no such constructor").get());
    }

    @Test
    void maybeJoinAndValidateRules() {
        Tuple.Maybe<String> maybe = new Tuple.Maybe<>(Tuple.Maybe.TYPE.FALSE);
        maybe.setMessage("a");
        Tuple.Maybe joined = Tuple.Maybe.join(maybe, Tuple.Maybe.TYPE.TRUE.asMaybe("b"));
        assertSame(maybe, joined);
        // join returns the first Maybe itself and links the messages with " and ". With no
        // arguments, join gives UNKNOWN.
        assertEquals("a and b", joined.getMessage());
        assertEquals(Tuple.Maybe.TYPE.UNKNOWN, Tuple.Maybe.join().getType());

        assertTrue(Validate.isValid("a", "b"));
        assertFalse(Validate.isValid("a", ""));
        // An empty string and null both fail, so only "a" and "c" remain, in their order.
        assertEquals(java.util.Arrays.asList("a", "c"), Validate.filterValid("a", "", null, "c"));
        assertEquals("d", Validate.assureValid(null, "d"));
        assertTrue(Validate.isPositive(0.0, 3));
    }
}
