/*
 * Runs one process-wide WebSocket server shared by all streams, which exposes each registered
 * stream under its name. assureRunning starts the server lazily. make puts a stream into a static
 * map, which the HTTP handler reads on every request to pick the WebSocket handler. A stream's
 * stop removes it from the map and shuts the server down once the map is empty. Each transmitted
 * picture is converted to a BufferedImage, JPEG-encoded once, and queued to every connected viewer
 * on that viewer's executor.
 */
package com.obmevan.streaming.cws;

import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.xuggle.xuggler.IVideoPicture;

import org.webbitserver.BaseWebSocketHandler;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;
import org.webbitserver.WebServer;
import org.webbitserver.WebServers;
import org.webbitserver.WebSocketConnection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Serves the streams on this machine only (loopback), on the port of the system property cws.port
 * (8090 by default): for a stream "name", a WebSocket at /name sends each picture as one binary JPEG
 * message. The server stops when its last stream stops.
 */
public final class CWSStreamServer {

    private static final Logger LOGGER = Logger.getLogger(CWSStreamServer.class.getName());
    private static final String PORT_PROPERTY = "cws.port";
    private static final int DEFAULT_PORT = 8090;

    /**
     * Maps a name to its stream. It is written by make and stop callers and read by the server
     * thread's request handler, hence the concurrent map.
     */
    private static final Map<String, Stream> STREAMS = new ConcurrentHashMap<>();
    /**
     * Read and written only under the class lock, in assureRunning and stopped. It is null while
     * nothing is served.
     */
    private static WebServer _server;

    private CWSStreamServer() {
    }

    public static synchronized void assureRunning() {
        if (_server != null)
            return;
        // Integer.getInteger falls back to 8090 when the property is absent or not a number.
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        // A single daemon thread runs the server, so the server alone does not keep the JVM alive.
        WebServer server = WebServers.createWebServer(
                Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("CWS").setDaemon(true).build()),
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                URI.create("http://localhost:" + port + "/"));
        server.add(new HttpHandler() {
            @Override
            public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) {
                // The path without its leading slash is the stream name; for example /stream looks
                // up "stream".
                Stream stream = STREAMS.get(URI.create(request.uri()).getPath().substring(1));
                // Unknown names and plain HTTP requests without a WebSocket upgrade fall through
                // to the next handler.
                if (stream == null || !"websocket".equalsIgnoreCase(request.header("Upgrade")))
                    control.nextHandler();
                else
                    control.upgradeToWebSocketConnection(stream);
            }
        });
        try {
            // Blocks until the server is bound. A failure, such as the port being taken, leaves
            // _server null, so a later call tries again.
            server.start().get();
        } catch (InterruptedException | ExecutionException exception) {
            throw new IllegalStateException("Cannot serve streams on port " + port, exception);
        }
        _server = server;
        LOGGER.log(Level.INFO, "Serving streams at {0}", server.getUri());
    }

    /**
     * A stream served under the name; its pictures (width x height) are sent as they come.
     */
    public static Optional<CWSStream> make(String name, int width, int height) {
        // Registers the stream under the name, replacing any stream already there. It neither
        // starts the server nor starts the stream, so viewers need assureRunning and pictures need
        // start.
        Stream stream = new Stream();
        STREAMS.put(name, stream);
        return Optional.<CWSStream>of(stream);
    }

    private static synchronized void stopped(Stream stream) {
        // Removes the stream by value, so it is found whatever name it was registered under; only
        // one entry is removed.
        STREAMS.values().remove(stream);
        // The last stop shuts the server down, and a later assureRunning builds a new one.
        if (STREAMS.isEmpty() && _server != null) {
            _server.stop();
            _server = null;
        }
    }

    private static final class Stream extends BaseWebSocketHandler implements CWSStream {
        /**
         * A copy-on-write set, because the server thread adds and removes viewers while transmit
         * iterates over them on the caller's thread.
         */
        private final CopyOnWriteArraySet<WebSocketConnection> _viewers = new CopyOnWriteArraySet<>();
        /**
         * Volatile so that start or stop on one thread is seen by transmit running on another.
         */
        private volatile boolean _started;

        @Override
        public void transmit(IVideoPicture picture) {
            // Skips conversion and encoding when nobody would receive the result.
            if (!_started || _viewers.isEmpty())
                return;
            BufferedImage image = XugglerImageUtilities.getBufferedImageFromIVideoPicture(picture).orNull();
            if (image == null)
                return;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", jpeg);
            } catch (IOException exception) {
                LOGGER.log(Level.WARNING, "Cannot encode a picture", exception);
                return;
            }
            // The queued sends capture only this array, so the encoding happens once however many
            // viewers there are.
            final byte[] bytes = jpeg.toByteArray();
            for (final WebSocketConnection viewer : _viewers)
                viewer.execute(new Runnable() {
                    @Override
                    public void run() {
                        viewer.send(bytes);
                    }
                });
        }

        @Override
        public void start() {
            _started = true;
        }

        /**
         * Stops transmitting, disconnects the viewers and takes the stream off the server.
         */
        @Override
        public void stop() {
            // Cleared before the viewers are closed so that any later transmit returns at once.
            _started = false;
            for (final WebSocketConnection viewer : _viewers)
                viewer.execute(new Runnable() {
                    @Override
                    public void run() {
                        viewer.close();
                    }
                });
            // Deregistering can stop the whole server when this was the last stream.
            stopped(this);
        }

        @Override
        public void onOpen(WebSocketConnection connection) {
            // Together with onClose, this keeps the viewer set equal to the open connections.
            _viewers.add(connection);
        }

        @Override
        public void onClose(WebSocketConnection connection) {
            _viewers.remove(connection);
        }
    }
}
