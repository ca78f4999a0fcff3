/*
 * Exercises ReflectionUtilities on small nested fixture classes: creating objects by class or
 * class name, injecting a value into annotated fields, reading a private field by name, and naming
 * the calling method. Marker needs RUNTIME retention, or reflection could not see it.
 */
package com.obmevan.share.utils.reflection;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.junit.jupiter.api.Test;

class ReflectionUtilitiesTest {

    @Retention(RetentionPolicy.RUNTIME)
    @interface Marker { String value() default ""; }

    static class Base { @Marker String _inherited; }

    static class Child extends Base { @Marker("own") String _own; private int _hidden = 7; }

    @Test
    void createsByTheFirstMatchingPublicConstructor() {
        assertEquals("abc", ReflectionUtilities.create(StringBuilder.class, "abc").toString());
        assertEquals(0, ((StringBuilder) ReflectionUtilities.create("java.lang.StringBuilder")).length());
        // StringBuilder has no public constructor that takes a plain Object, so create gives null
        // instead of throwing.
        assertNull(ReflectionUtilities.create(StringBuilder.class, new Object()), "no constructor takes it");
        RuntimeException failed = assertThrows(RuntimeException.class, () -> ReflectionUtilities.create(Integer.class, "x"));
        // new Integer("x") fails inside the constructor, and the NumberFormatException arrives
        // wrapped, so the test looks at the root cause.
        assertTrue(com.google.common.base.Throwables.getRootCause(failed) instanceof NumberFormatException, "the constructor's own failure passes through");
        assertThrows(RuntimeException.class, () -> ReflectionUtilities.create("no.such.Type"));
    }

    @Test
    void injectsAnnotatedFieldsAndReadsPrivateOnes() {
        Child child = new Child();
        ReflectionUtilities.inject(child, Marker.class, "v", false);
        assertEquals("v", child._own);
        // With false, only Child's own declared field gets the value; true also reaches Base's
        // _inherited.
        assertNull(child._inherited);
        ReflectionUtilities.inject(child, Marker.class, "w", true);
        assertEquals("w", child._inherited);

        assertEquals("own", ReflectionUtilities.inject(new Child(), Marker.class, "x").value());
        assertNull(ReflectionUtilities.inject(new Object(), Marker.class, "x"));
        assertEquals(Integer.valueOf(7), ReflectionUtilities.get(child, "_hidden"));
        // get looks only at fields declared by the object's own class, so Base's field is not
        // found.
        assertThrows(RuntimeException.class, () -> ReflectionUtilities.get(child, "_inherited"), "declared fields only");
    }

    /**
     * getCallerInfo is called one level down here, so it must report this helper's caller,
     * namesTheCaller.
     */
    private static ReflectionUtilities.MethodCallInfo whoCallsMe() {
        return ReflectionUtilities.getCallerInfo();
    }

    @Test
    void namesTheCaller() {
        ReflectionUtilities.MethodCallInfo caller = whoCallsMe();
        assertEquals("namesTheCaller", caller.getMethodName());
        assertEquals(ReflectionUtilitiesTest.class, caller.getCalledClass());
    }
}
