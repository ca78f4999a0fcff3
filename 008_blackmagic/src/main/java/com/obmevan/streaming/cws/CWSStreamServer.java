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

import java.awt.Graphics2D;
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
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Serves the streams on this machine only (loopback), on the port of the system property cws.port
 * (8090 by default). For a stream "name": a WebSocket at /name sends each picture as one binary JPEG
 * message, and /name.jpg answers with the latest picture.
 */
public final class CWSStreamServer {

    private static final Logger LOGGER = Logger.getLogger(CWSStreamServer.class.getName());
    public static final String PORT_PROPERTY = "cws.port";
    public static final int DEFAULT_PORT = 8090;

    private static final Map<String, Stream> STREAMS = new ConcurrentHashMap<>();
    private static WebServer _server;

    private CWSStreamServer() {
    }

    public static synchronized void assureRunning() {
        if (_server != null)
            return;
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        WebServer server = WebServers.createWebServer(
                Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("CWS").setDaemon(true).build()),
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                URI.create("http://localhost:" + port + "/"));
        server.add(new HttpHandler() {
            @Override
            public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) {
                String path = URI.create(request.uri()).getPath().substring(1);
                Stream stream = STREAMS.get(path.endsWith(".jpg") ? path.substring(0, path.length() - ".jpg".length()) : path);
                if (stream == null || (!path.endsWith(".jpg") && !"websocket".equalsIgnoreCase(request.header("Upgrade"))))
                    control.nextHandler();
                else if (!path.endsWith(".jpg"))
                    control.upgradeToWebSocketConnection(stream);
                else if (stream._latest == null)
                    response.status(503).end();
                else
                    response.header("Content-Type", "image/jpeg").content(stream._latest).end();
            }
        });
        try {
            server.start().get();
        } catch (InterruptedException | ExecutionException exception) {
            throw new IllegalStateException("Cannot serve streams on port " + port, exception);
        }
        _server = server;
        LOGGER.log(Level.INFO, "Serving streams at {0}", server.getUri());
    }

    /**
     * A stream of pictures scaled to width x height, served under the name (replacing a stream of
     * that name); absent for a name with a slash or a size below 1.
     */
    public static Optional<CWSStream> make(String name, int width, int height) {
        if (name.isEmpty() || name.contains("/") || width < 1 || height < 1)
            return Optional.absent();
        Stream stream = new Stream(width, height);
        Stream replaced = STREAMS.put(name, stream);
        if (replaced != null)
            replaced.stop();
        return Optional.<CWSStream>of(stream);
    }

    private static final class Stream extends BaseWebSocketHandler implements CWSStream {
        private static final long SNAPSHOT_INTERVAL_NS = TimeUnit.SECONDS.toNanos(1);

        private final int _width;
        private final int _height;
        private final CopyOnWriteArraySet<WebSocketConnection> _viewers = new CopyOnWriteArraySet<>();
        private volatile boolean _started;
        private volatile byte[] _latest;
        private long _latestNs;

        Stream(int width, int height) {
            _width = width;
            _height = height;
        }

        /**
         * Without viewers, a picture is encoded only once a second, for /name.jpg.
         */
        @Override
        public void transmit(IVideoPicture picture) {
            if (!_started || (_viewers.isEmpty() && _latest != null && System.nanoTime() - _latestNs < SNAPSHOT_INTERVAL_NS))
                return;
            BufferedImage image = XugglerImageUtilities.getBufferedImageFromIVideoPicture(picture).orNull();
            if (image == null)
                return;
            if (image.getWidth() != _width || image.getHeight() != _height) {
                BufferedImage scaled = new BufferedImage(_width, _height, BufferedImage.TYPE_3BYTE_BGR);
                Graphics2D graphics = scaled.createGraphics();
                graphics.drawImage(image, 0, 0, _width, _height, null);
                graphics.dispose();
                image = scaled;
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", jpeg);
            } catch (IOException exception) {
                LOGGER.log(Level.WARNING, "Cannot encode a picture", exception);
                return;
            }
            final byte[] bytes = jpeg.toByteArray();
            _latest = bytes;
            _latestNs = System.nanoTime();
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
         * Stops transmitting and disconnects the viewers.
         */
        @Override
        public void stop() {
            _started = false;
            for (final WebSocketConnection viewer : _viewers)
                viewer.execute(new Runnable() {
                    @Override
                    public void run() {
                        viewer.close();
                    }
                });
        }

        @Override
        public void onOpen(WebSocketConnection connection) {
            _viewers.add(connection);
        }

        @Override
        public void onClose(WebSocketConnection connection) {
            _viewers.remove(connection);
        }
    }
}
