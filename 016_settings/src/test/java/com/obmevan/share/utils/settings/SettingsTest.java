/*
 * Exercises Settings.JSONFile, which keeps a flat JSON object on disk that a second instance reads
 * back with typed getters. Also exercises Settings.Default, whose getAs turns a stored map, or a
 * String of JSON text, into a Map.
 */
package com.obmevan.share.utils.settings;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import com.google.common.collect.ImmutableMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @TempDir
    Path _dir;

    @Test
    void jsonFileKeepsWhatIsSetAndUnsetAcrossInstances() throws Exception {
        File file = _dir.resolve("etc/daemon/config.json").toFile();
        Settings first = new Settings.JSONFile(file);
        assertTrue(file.exists(), "file and its folders created");
        assertTrue(first.keys().isEmpty());

        // Dotted keys stay flat top-level names here, unlike in StringMimeType's builder, as the
        // file contents below show.
        first.set("cache.dir", "/tmp/cache");
        first.set("debug", true);
        first.set("timeout", 5_000_000_000L);
        first.set("frequency", 30);
        first.set("gone", "soon");
        // unset reports whether the key was present, so a key that never existed gives false.
        assertTrue(first.unset("gone"));
        assertFalse(first.unset("never-there"));
        // Each set and unset is already on disk at this point, with no save call, in insertion
        // order and without the removed key.
        assertEquals("{\"cache.dir\":\"/tmp/cache\",\"debug\":true,\"timeout\":5000000000,\"frequency\":30}",
            new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        Settings second = new Settings.JSONFile(file);
        assertEquals("/tmp/cache", second.getString("cache.dir").get());
        assertTrue(second.getBoolean("debug").get());
        assertEquals(5_000_000_000L, (long) second.getLong("timeout").get());
        assertEquals(30, (int) second.getInteger("frequency").get());
        assertFalse(second.get("gone").isPresent(), "the unset key stays gone");
        assertEquals(Arrays.asList("cache.dir", "debug", "timeout", "frequency"), second.keys());

        // A malformed file makes the constructor throw, while a zero-length file reads as an empty
        // object.
        Files.write(file.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        assertThrows(RuntimeException.class, () -> new Settings.JSONFile(file));
        Files.write(file.toPath(), new byte[0]);
        assertTrue(new Settings.JSONFile(file).toMap().isEmpty(), "an empty file is {}");
    }

    @Test
    void defaultGivesStringsAndMaps() {
        Settings settings = new Settings.Default();
        settings.set("source", "ical");
        settings.set("config", ImmutableMap.of("url", "http://127.0.0.1/"));
        settings.set("json", "{\"k\":1}");
        assertEquals("ical", settings.getString("source").get());
        assertEquals("http://127.0.0.1/", settings.getAs("config", Map.class).get().get("url"));
        // A String holding JSON text is parsed on request, and its 1 comes back as an Integer so
        // it equals Map.of("k", 1).
        assertEquals(Map.of("k", 1), settings.getAs("json", Map.class).get(), "JSON text read as a map");
        assertFalse(settings.getAs("missing", Map.class).isPresent());
    }
}
