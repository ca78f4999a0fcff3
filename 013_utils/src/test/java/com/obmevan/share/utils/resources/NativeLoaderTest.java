package com.obmevan.share.utils.resources;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

class NativeLoaderTest {

    private static final File LIB = new File(System.getProperty("java.home"), "lib/libsyslookup.so");

    @Test
    void loadsByPathOrFromBesideAClass() throws Exception {
        assertTrue(LIB.exists(), "the JDK's own small library");
        assertTrue(NativeLoader.load(LIB.getAbsolutePath(), null));

        // a library shipped as a resource next to a class is copied out and loaded
        Path besideClass = Paths.get(NativeLoaderTest.class.getResource("NativeLoaderTest.class").toURI()).resolveSibling("libbeside.so");
        Files.copy(LIB.toPath(), besideClass, StandardCopyOption.REPLACE_EXISTING);
        assertTrue(NativeLoader.load("libbeside.so", NativeLoaderTest.class));

        NativeLoader.GuessedURLs missing = NativeLoader.guessResolvedLibnameForClass("nothere", NativeLoaderTest.class);
        assertTrue(missing.getValid().isEmpty());
        assertEquals(5, missing.getInvalid().size());
        assertFalse(NativeLoader.load("nothere", NativeLoaderTest.class));
        assertTrue(NativeLoader.load("nothere").hasError());
    }
}
