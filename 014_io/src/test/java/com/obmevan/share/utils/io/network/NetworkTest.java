package com.obmevan.share.utils.io.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import com.obmevan.share.utils.data_structures.Either;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkTest {

    @TempDir
    Path _cache;

    @Test
    void downloadsOnceAndServesTheCacheUntilTheRemoteChanges() throws Exception {
        AtomicInteger gets = new AtomicInteger();
        String[] body = {"first"};
        long[] modified = {1_600_000_000_000L};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file.txt", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Last-Modified",
                java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.Instant.ofEpochMilli(modified[0]).atZone(java.time.ZoneOffset.UTC)));
            if (exchange.getRequestMethod().equals("GET")) {
                gets.incrementAndGet();
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } else {
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        server.start();
        URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/file.txt");
        Downloader.Implementation downloader = new Downloader.Implementation();
        try {
            File first = downloader.download(uri, _cache.toFile(), Downloader.CachePolicy.IF_NOT_MODIFIED).getOrRethrow();
            assertEquals("first", Files.readString(first.toPath()));
            assertEquals(modified[0], first.lastModified());

            body[0] = "second";
            downloader.download(uri, _cache.toFile(), Downloader.CachePolicy.IF_NOT_MODIFIED);
            assertEquals(1, gets.get(), "same remote date: the cache is used");
            downloader.download(uri, _cache.toFile(), Downloader.CachePolicy.ALWAYS_USE_CACHE);
            assertEquals(1, gets.get());

            modified[0] += 60_000;
            downloader.download(uri, _cache.toFile(), Downloader.CachePolicy.IF_NOT_MODIFIED);
            assertEquals("second", Files.readString(first.toPath()), "a newer remote is fetched");
            downloader.download(uri, _cache.toFile(), Downloader.CachePolicy.ALWAYS_FORCE_DOWNLOAD);
            assertEquals(3, gets.get());
        } finally {
            server.stop(0);
        }

        Either<File> offline = downloader.download(uri, _cache.toFile(), Downloader.CachePolicy.IF_NOT_MODIFIED);
        assertTrue(offline.hasError(), "server gone");
        assertEquals("second", Files.readString(offline.getVal().toPath()), "the cached copy is still handed back");
        Either<File> never = downloader.download(URI.create(uri + ".missing"), _cache.toFile(), Downloader.CachePolicy.IF_NOT_MODIFIED);
        assertTrue(never.hasError());
        assertFalse(never.getVal().exists());
    }

    @Test
    void findsAFreePortPastBusyAndSkippedOnes() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            int port = busy.getLocalPort();
            assertFalse(NetworkUtils.isPortAvailable(port));
            int found = NetworkUtils.findAvailablePort(port, 20, port + 1);
            assertTrue(found > port + 1, "busy and skipped ports passed over: " + found);
            assertTrue(NetworkUtils.isPortAvailable(found));
            assertEquals(-1, NetworkUtils.findAvailablePort(port, 1));
            assertEquals(-1, NetworkUtils.findAvailablePort(port + 1, 0));
        }
    }
}
