/*
 * Sends HTTP requests through an Apache HttpClient in two styles. The one-shot get, post, put and
 * delete calls block and return the response body as text inside an Either, or the exception that
 * stopped them. The builder-style Request collects a verb, body, headers and options, then runs on
 * a shared daemon thread pool. Request.Default holds the builder state and the execute and cancel
 * plumbing and leaves doRequest to subclasses; HTTP.Default.request supplies one that picks the
 * request class and entity, then records status, reason phrase, headers and upload progress. Each
 * HTTP.Default builds its client lazily once and shares it between both styles.
 */
package com.obmevan.cattura_commons.utilities.io;

import com.obmevan.share.utils.data_structures.Either;
import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.InputSupplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jodd.io.StreamUtil;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * The two-argument forms send parameters as a query string for get and delete, and as a
 * URL-encoded form body for post and put. request only builds a Request; nothing is sent until
 * execute is called on it.
 */
public interface HTTP {
    Either<String> get(String url);
    Either<String> get(String url, Map<String, Object> parameters);
    Either<String> post(String url);
    Either<String> post(String url, Map<String, Object> parameters);
    Either<String> put(String url);
    Either<String> put(String url, Map<String, Object> parameters);
    Either<String> delete(String url);
    Either<String> delete(String url, Map<String, Object> parameters);
    Request request(String url);


    /**
     * Builder methods return the same instance so calls can be chained. The byte, string, stream,
     * file and supplier data overloads replace one another, while map form data is kept separately
     * and takes precedence over all of them when the request is built.
     */
    interface Request {
        Request verb(String verb);
        Request data(Map<String, Object> data);
        Request data(String data);
        Request data(byte[] data);
        Request data(InputStream data);
        Request data(File data);
        Request data(InputSupplier<InputStream> data);
        Request contentLength(long length);
        Request headers(Map<String, Object> headers);
        Request throwExceptionOnError(boolean throwExceptionOnError);
        Request execute();
        ListenableFuture<Request> asFuture();
        /**
         * Fraction from 0 to 1 of a known-length body already written; bytesWritten counts the
         * same bytes and also grows when the length is unknown.
         */
        double progress();
        long bytesWritten();
        void cancel();
        byte[] response();
        String responseAsString();
        int status();
        String statusText();
        Map<String, Object> responseHeaders();

        public static abstract class Default implements Request {
            /**
             * Static, so every Request from every HTTP client shares one pool. A cached pool adds
             * threads as needed, and daemon threads let the JVM exit while requests are still
             * running.
             */
            private final static ListeningExecutorService EXECUTOR = MoreExecutors.listeningDecorator(
                    Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                                .setDaemon(true)
                                .setNameFormat("HTTP.Default executor thread %s")
                                .build()));
            private String _verb;
            private InputStream _streamData;
            private byte[] _byteData;
            private File _fileData;
            private InputSupplier<InputStream> _supplierData;
            /**
             * Set automatically by the byte-array and file overloads, and only through
             * contentLength for streams and suppliers. It defaults to 0, which Entity.writeTo
             * sends as an empty body; a negative value makes it copy until end of input.
             */
            private long _streamDataLength;
            /**
             * Starts as an empty map so the formData().isEmpty() checks in doRequest work before
             * data(Map) is ever called.
             */
            private Map<String, Object> _formData = Collections.EMPTY_MAP;
            private Map<String, Object> _headers = Collections.EMPTY_MAP;
            private boolean _throwExceptionOnError = false;

            /**
             * Stays null until execute runs, so asFuture returns null and cancel does nothing
             * before then.
             */
            private ListenableFuture<Request> _future;
            private byte[] _response;


            @Override
            public Request verb(String verb) {
                // A null verb is allowed; doRequest then picks get or post depending on whether
                // any body was supplied.
                _verb = verb;
                return this;
            }

            protected String verb() {
                return _verb;
            }

            @Override
            public Request data(Map<String, Object> data) {
                // Copies the map so later changes by the caller don't reach the request.
                // ImmutableMap.copyOf throws NullPointerException on a null key or value.
                _formData = ImmutableMap.copyOf(data);
                return this;
            }

            protected Map<String, Object> formData() {
                return _formData;
            }

            @Override
            public Request throwExceptionOnError(boolean throwExceptionOnError) {
                _throwExceptionOnError = throwExceptionOnError;
                return this;
            }

            @Override
            public Request data(InputStream data) {
                // The other sources are cleared so only one body source is set at a time. The
                // content length is left as it was, so call contentLength as well or the stream is
                // sent as an empty body.
                _streamData = data;
                _byteData = null;
                _fileData = null;
                _supplierData = null;
                return this;
            }

            @Override
            public Request data(byte[] data) {
                _streamData = null;
                _byteData = data;
                _fileData = null;
                _supplierData = null;
                return contentLength(data.length);
            }

            @Override
            public Request data(String data) {
                // Encodes as UTF-8, so the content length is the byte count, not the character
                // count; "é" gives a length of 2.
                return data(data.getBytes(Charsets.UTF_8));
            }

            @Override
            public Request data(File data) {
                _streamData = null;
                _byteData = null;
                _fileData = data;
                _supplierData = null;
                // File.length() gives 0 for a missing file. FileEntity reads file.length() again
                // when the request runs, so that later value is the one actually sent.
                return contentLength(data.length());
            }

            @Override
            public Request data(InputSupplier<InputStream> data) {
                _streamData = null;
                _byteData = null;
                _fileData = null;
                // The supplier is only asked for a stream at send time. Its length must be given
                // through contentLength.
                _supplierData = data;
                return this;
            }

            protected byte[] byteInput() {
                return _byteData;
            }

            protected InputStream streamInput() {
                return _streamData;
            }

            protected File fileInput() {
                return _fileData;
            }

            protected InputSupplier<InputStream> supplierInput() {
                return _supplierData;
            }

            @Override
            public Request contentLength(long length) {
                _streamDataLength = length;
                return this;
            }

            protected long contentLength() {
                return _streamDataLength;
            }

            @Override
            public Request headers(Map<String, Object> headers) {
                // Copied into a HashMap behind an unmodifiable view. Unlike ImmutableMap, this
                // accepts null values, which doRequest later skips.
                _headers = Collections.unmodifiableMap(Maps.<String, Object>newHashMap(headers));
                return this;
            }

            protected Map<String, Object> headers() {
                return _headers;
            }

            @Override
            public byte[] response() {
                return _response;
            }

            @Override
            public String responseAsString() {
                // Throws NullPointerException if called before a response has arrived, because
                // _response is still null.
                return new String(_response, Charsets.UTF_8);
            }

            @Override
            public ListenableFuture<Request> asFuture() {
                return _future;
            }

            @Override
            public Request execute() {
                // Returns at once without waiting. Calling execute again submits a second run and
                // replaces _future; the earlier run is not cancelled.
                _future = EXECUTOR.submit(new Callable<Request>() {
                    public Request call() throws Exception {
                        // Written on a pool thread. Read it only after the future completes,
                        // because the future's completion is what orders this write before other
                        // threads' reads.
                        _response = doRequest();

                        // The body is already stored when this throws, so a caller catching the
                        // failed future can still read it from the request. For example, a 404
                        // with throwExceptionOnError(true) fails the future with an ErrorException
                        // of code 404 whose message is the reason phrase.
                        if(status() >= 400 && _throwExceptionOnError) {
                            throw new ErrorException(status(), statusText(), Default.this);
                        }

                        return Default.this;
                    }

                });
                return this;
            }

            @Override
            public void cancel() {
                if(_future != null) {
                    // Passing true interrupts the pool thread. Entity.writeTo checks for the
                    // interrupt between chunks and stops writing the body.
                    _future.cancel(true);
                }
            }

            /**
             * Must return the response body and set whatever status(), statusText() and
             * responseHeaders() report. It runs on an executor thread.
             */
            protected abstract byte[] doRequest() throws Exception;
        }
    }

    /**
     * Unchecked, and carries the HTTP status code and the request so the handler can read the
     * response body and headers.
     */
    public static class ErrorException extends RuntimeException {
        private int _code;
        private Request _request;

        public ErrorException(int code, String message, Request request) {
            super(message);
            _code = code;
            _request = request;
        }

        public int getCode() { return _code; }
        public Request getRequest() { return _request; }
    }

    public static class Default implements HTTP {
        /**
         * Suppliers.memoize calls makeHttpClient on the first get and returns the same client
         * afterwards, including when several threads call get at the same time.
         */
        private Supplier<HttpClient> _client = Suppliers.memoize(new Supplier<HttpClient>() {
            public HttpClient get() {
                return makeHttpClient();
            }
        });

        public Request request(final String url) {
            return new HTTP.Request.Default() {
                private double _progress = 0.0;
                private long _bytesWritten = 0;
                // Stays -1 until a response has been received.
                private int _status = -1;
                private String _statusText;
                // Linked map, so headers keep the order the server sent them in.
                private Map<String, Object> _responseHeaders = Maps.newLinkedHashMap();

                @Override
                public double progress() {
                    return _progress;
                }

                @Override
                public long bytesWritten() {
                    return _bytesWritten;
                }

                @Override
                public int status() {
                    return _status;
                }

                @Override
                public String statusText() {
                    return _statusText;
                }

                @Override
                public Map<String, Object> responseHeaders() {
                    // Returns a snapshot copy, so later writes on the request thread don't show
                    // through it.
                    return ImmutableMap.copyOf(_responseHeaders);
                }

                @Override
                protected byte[] doRequest() throws Exception {
                    String verb = verb();

                    // An explicit verb always wins. Without one, any body source or non-empty form
                    // data makes it post; for example, data("x") alone sends a POST, and a bare
                    // request sends a GET.
                    if(fileInput() == null && streamInput() == null && byteInput() == null && supplierInput() == null && formData().isEmpty()) {
                        verb = Objects.firstNonNull(verb, "get");
                    } else {
                        verb = Objects.firstNonNull(verb, "post");
                    }

                    // Header names are lowercased so the "content-type" lookups below match
                    // "Content-Type" or any other case. If two names differ only in case, just one
                    // of them is kept.
                    Map<String, Object> headers = Maps.newLinkedHashMap();
                    for(Map.Entry<String, Object> entry : headers().entrySet()) {
                        headers.put(entry.getKey().toLowerCase(), entry.getValue());
                    }

                    HttpUriRequest httpReq = null;
                    // Matched case-insensitively, so "Put" and "PUT" both give HttpPut. Only these
                    // six verbs are recognised.
                    if(verb.equalsIgnoreCase("get")) {
                        httpReq = new HttpGet(url);
                    } else if(verb.equalsIgnoreCase("post")) {
                        httpReq = new HttpPost(url);
                    } else if(verb.equalsIgnoreCase("put")) {
                        httpReq = new HttpPut(url);
                    } else if(verb.equalsIgnoreCase("delete")) {
                        httpReq = new HttpDelete(url);
                    } else if(verb.equalsIgnoreCase("patch")) {
                        httpReq = new HttpPatch(url);
                    } else if(verb.equalsIgnoreCase("options")) {
                        httpReq = new HttpOptions(url);
                    }

                    // Headers with null values are left out; others are sent using toString.
                    for(Map.Entry<String, Object> entry : headers.entrySet()) {
                        if(entry.getValue() != null) {
                            httpReq.addHeader(entry.getKey(), entry.getValue().toString());
                        }
                    }

                    // Only POST, PUT and PATCH carry a body here. For GET, DELETE and OPTIONS, any
                    // data that was set is not sent.
                    if(httpReq instanceof HttpEntityEnclosingRequestBase) {
                        HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) httpReq;

                        // Collection values become repeated pairs, so {tag=[a, b]} is sent as
                        // tag=a&tag=b.
                        if(!formData().isEmpty()) {
                            List<NameValuePair> postVars = new ArrayList<NameValuePair>();
                            for(Map.Entry<String, Object> entry : formData().entrySet()) {
                                if(entry.getValue() instanceof Collection) {
                                    Collection values = (Collection) entry.getValue();
                                    for(Object value : values) {
                                        postVars.add(new BasicNameValuePair(entry.getKey(), value.toString()));
                                    }
                                } else {
                                    postVars.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
                                }
                            }

                            entityRequest.setEntity(new UrlEncodedFormEntity(postVars, "UTF-8"));
                        } else {
                            long contentLength = contentLength();
                            InputStream streamInput = streamInput();
                            File fileInput = fileInput();
                            byte[] byteInput = byteInput();
                            InputSupplier<InputStream> supplierInput = supplierInput();

                            if(streamInput != null) {
                                // The content-type header value must be a String here, otherwise
                                // the cast throws. Without the header, no content type is set on
                                // the entity.
                                if(headers.containsKey("content-type")) {
                                    entityRequest.setEntity(new Entity(streamInput, contentLength, ContentType.parse((String)headers.get("content-type"))));
                                } else {
                                    entityRequest.setEntity(new Entity(streamInput, contentLength));
                                }
                            } else if(fileInput != null) {
                                if(headers.containsKey("content-type")) {
                                    entityRequest.setEntity(new FileEntity(fileInput, ContentType.parse((String)headers.get("content-type"))));
                                } else {
                                    entityRequest.setEntity(new FileEntity(fileInput));
                                }
                            } else if(byteInput != null) {
                                if(headers.containsKey("content-type")) {
                                    entityRequest.setEntity(new ByteArrayEntity(byteInput, ContentType.parse((String)headers.get("content-type"))));
                                } else {
                                    entityRequest.setEntity(new ByteArrayEntity(byteInput));
                                }
                            } else if(supplierInput != null) {
                                if(headers.containsKey("content-type")) {
                                    entityRequest.setEntity(new InputSupplierEntity(supplierInput, contentLength, ContentType.parse((String)headers.get("content-type"))));
                                } else {
                                    entityRequest.setEntity(new InputSupplierEntity(supplierInput, contentLength));
                                }
                            }

                        }
                    }

                    // Runs on the memoized client shared with the one-shot methods.
                    HttpResponse response = _client.get().execute(httpReq);
                    InputStream is = contentOf(response);
                    // The whole body is held in memory.
                    byte[] responseData = StreamUtil.readBytes(is);
                    // Consuming the entity lets the connection go back to the pool.
                    EntityUtils.consume(response.getEntity());
                    _status = response.getStatusLine().getStatusCode();
                    _statusText = response.getStatusLine().getReasonPhrase();
                    for(Header header : response.getAllHeaders()) {
                        // A map keyed by name, so a header that appears more than once keeps only
                        // its last value.
                        _responseHeaders.put(header.getName(), header.getValue());
                    }
                    // Closed after the status and headers are copied; these don't depend on the
                    // stream.
                    is.close();
                    return responseData;
                }

                // Overrides writeTo to count bytes and update progress for the enclosing request,
                // and to stop when the thread is interrupted. It copies in 1 MiB chunks.
                class Entity extends InputStreamEntity {
                    private final static int BUFFER_SIZE = 1024 * 1024;

                    Entity(InputStream stream, long length) {
                        super(stream, length);
                    }

                    Entity(InputStream stream, long length, ContentType type) {
                        super(stream, length, type);
                    }

                    public void writeTo(OutputStream outStream) throws IOException {
                        if (outStream == null) {
                            throw new IllegalArgumentException("Output stream may not be null");
                        }
                        long length = getContentLength();
                        InputStream instream = getContent();
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int l;
                        // A negative length means unknown, so it copies until end of stream.
                        // Progress is not updated in this branch until it is set to 1.0 at the
                        // end.
                        if (length < 0) {
                            while ((l = instream.read(buffer)) != -1) {
                                outStream.write(buffer, 0, l);
                                _bytesWritten += l;

                                if(Thread.interrupted()) {
                                    break;
                                }
                            }
                        } else {
                            long remaining = length;
                            while (remaining > 0) {
                                // Never reads past the declared length, so extra data in the
                                // stream is not sent. For a 2.5 MiB length, the reads are 1 MiB, 1
                                // MiB and 0.5 MiB, and progress goes 0.4, 0.8, 1.0.
                                l = instream.read(buffer, 0, (int)Math.min(BUFFER_SIZE, remaining));
                                if (l == -1) {
                                    break;
                                }
                                outStream.write(buffer, 0, l);
                                remaining -= l;
                                _bytesWritten += l;
                                _progress = (double)(length - remaining)/(double)length;

                                // Thread.interrupted() clears the flag as it checks it. The
                                // request then goes on to read a response for the shortened body.
                                if(Thread.interrupted()) {
                                    break;
                                }
                            }
                        }
                        // Set to 1.0 even when the loop stopped early on an interrupt or a short
                        // stream. Subclasses opened instream afresh, so it is closed as well as the
                        // stream given to super.
                        _progress = 1.0;
                        instream.close();
                        consumeContent();
                    }
                }

                // The empty stream only satisfies the superclass constructor. getContent opens the
                // file anew on each call, which is what lets isRepeatable return true and a retry
                // send the file again.
                class FileEntity extends Entity {
                    private File _file;

                    FileEntity(File file) {
                        // The length is read here, when doRequest runs, not when data(File) was
                        // called.
                        super(new ByteArrayInputStream(new byte[0]), file.length());
                        _file = file;
                    }

                    FileEntity(File file, ContentType contentType) {
                        super(new ByteArrayInputStream(new byte[0]), file.length(), contentType);
                        _file = file;
                    }

                    @Override
                    public InputStream getContent() throws IOException {
                        return new FileInputStream(_file);
                    }

                    public boolean isRepeatable() { return true; }
                }

                // getContent wraps the same array each time, so the body can be resent. The array
                // is not copied, so changes the caller makes before sending are what gets sent.
                class ByteArrayEntity extends Entity {
                    private byte[] _bytes;

                    ByteArrayEntity(byte[] bytes) {
                        super(new ByteArrayInputStream(bytes), bytes.length);
                        _bytes = bytes;
                    }

                    ByteArrayEntity(byte[] bytes, ContentType contentType) {
                        super(new ByteArrayInputStream(bytes), bytes.length, contentType);
                        _bytes = bytes;
                    }

                    public InputStream getContent() throws IOException {
                        return new ByteArrayInputStream(_bytes);
                    }

                    public boolean isRepeatable() { return true; }
                }

                // Each getContent asks the supplier for a new stream. A resend only works if the
                // supplier really gives a fresh stream each time.
                class InputSupplierEntity extends Entity {
                    private InputSupplier<InputStream> _supplier;

                    InputSupplierEntity(InputSupplier<InputStream> supplier, long length) {
                        super(new ByteArrayInputStream(new byte[0]), length);
                        _supplier = supplier;
                    }

                    InputSupplierEntity(InputSupplier<InputStream> supplier, long length, ContentType contentType) {
                        super(new ByteArrayInputStream(new byte[0]), length, contentType);
                        _supplier = supplier;
                    }

                    public InputStream getContent() throws IOException {
                        return _supplier.getInput();
                    }

                    public boolean isRepeatable() { return true; }
                }
            };
        }

        public Either<String> get(String url) {
            // An empty map produces no query string, so the URL is requested as given.
            return get(url, Collections.EMPTY_MAP);
        }

        public Either<String> get(String url, Map<String, Object> parameters) {
            try {
                // The query string is appended to the URL as is, so the URL should not already
                // contain one. Any failure, including a bad URL or an I/O error, comes back as the
                // exception side of the Either.
                return Either.<String>make(doRequest(new HttpGet(url + makeQueryString(parameters))));
            } catch(Exception exception) {
                return Either.<String>make(exception);
            }
        }

        public Either<String> post(String url) {
            return post(url, Collections.EMPTY_MAP);
        }

        /**
         * Parameters go in the form-encoded body, not the URL; an empty map sends an empty form.
         */
        public Either<String> post(String url, Map<String, Object> parameters) {
            try {
                return Either.<String>make(doEntityEnclosingRequest(new HttpPost(url), parameters));
            } catch(Exception exception) {
                return Either.<String>make(exception);
            }
        }

        public Either<String> put(String url) {
            return put(url, Collections.EMPTY_MAP);
        }

        public Either<String> put(String url, Map<String, Object> parameters) {
            try {
                return Either.<String>make(doEntityEnclosingRequest(new HttpPut(url), parameters));
            } catch(Exception exception) {
                return Either.<String>make(exception);
            }
        }

        public Either<String> delete(String url) {
            return delete(url, Collections.EMPTY_MAP);
        }

        public Either<String> delete(String url, Map<String, Object> parameters) {
            try {
                return Either.<String>make(doRequest(new HttpDelete(url + makeQueryString(parameters))));
            } catch(Exception exception) {
                return Either.<String>make(exception);
            }
        }

        /**
         * An empty map gives "". Otherwise the result is "?" followed by URL-encoded key=value pairs
         * joined by "&" in map iteration order; for example, {a=1, b=x y} gives "?a=1&b=x+y".
         */
        private String makeQueryString(Map<String, Object> parameters) {
            if(parameters.isEmpty()) {
                return "";
            }

            StringBuilder qs = new StringBuilder("?");
            for(Map.Entry<String, Object> entry : parameters.entrySet()) {
                qs.append(URLEncoder.encode(entry.getKey(), Charsets.UTF_8)).
                        append("=").
                        append(URLEncoder.encode(String.valueOf(entry.getValue()), Charsets.UTF_8)).
                        append("&");
            }
            // Drops the trailing "&" left by the loop, so "?a=1&" becomes "?a=1". A null value
            // becomes the text "null" through String.valueOf.
            qs.deleteCharAt(qs.length()-1);

            return qs.toString();
        }

        private String doRequest(HttpRequestBase request) throws IOException {
            // Before each one-shot GET or DELETE, pooled connections that have been idle for more
            // than 5 seconds are closed. The post and put path does not do this.
            _client.get().getConnectionManager().closeIdleConnections(5, TimeUnit.SECONDS);
            HttpResponse response = _client.get().execute(request);
            InputStream is = contentOf(response);
            // Reads the whole body into one String.
            String responseText = new String(StreamUtil.readChars(is));
            is.close();
            EntityUtils.consume(response.getEntity());
            request.abort();
            return responseText;
        }

        /**
         * Expands Collection values into repeated pairs in the same way as the Request form data.
         * A null value that is not a collection throws NullPointerException from toString, which
         * post and put return as a failed Either.
         */
        private String doEntityEnclosingRequest(HttpEntityEnclosingRequestBase request, Map<String, Object> parms) throws UnsupportedEncodingException, IOException  {
            List<NameValuePair> postVars = new ArrayList<NameValuePair>();
            for(Map.Entry<String, Object> entry : parms.entrySet()) {
                if(entry.getValue() instanceof Collection) {
                    Collection values = (Collection) entry.getValue();
                    for(Object value : values) {
                        postVars.add(new BasicNameValuePair(entry.getKey(), value.toString()));
                    }
                } else {
                    postVars.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
                }
            }

            request.setEntity(new UrlEncodedFormEntity(postVars, "UTF-8"));
            HttpResponse response = _client.get().execute(request);
            InputStream is = contentOf(response);
            String responseText = new String(StreamUtil.readChars(is));
            EntityUtils.consume(response.getEntity());
            is.close();
            return responseText;
        }

        /**
         * A response without a body, such as 204 No Content, has no entity and reads as empty.
         */
        private static InputStream contentOf(HttpResponse response) throws IOException {
            return response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);
        }

        /**
         * Called once per HTTP.Default through the memoized supplier, and protected so a subclass
         * can build a different client. The checked security exceptions are rethrown unchecked
         * from that first get.
         */
        protected HttpClient makeHttpClient() {
            try{
                SSLContext sslContext;
                sslContext = SSLContext.getInstance("TLS");
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the JVM's default trust store.
                tmf.init((KeyStore) null);
                sslContext.init(null, tmf.getTrustManagers(), null);
                SSLSocketFactory sf = new SSLSocketFactory(sslContext);
                // The browser-compatible verifier lets a wildcard certificate name match
                // subdomains at any depth.
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                HttpParams params = new BasicHttpParams();
                // The connect timeout is 20 seconds and the socket read timeout is 10 seconds,
                // both given in milliseconds.
                HttpConnectionParams.setConnectionTimeout(params, 20000);
                HttpConnectionParams.setSoTimeout(params, 10000);
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", sf, 443));

                ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(schemeRegistry);
                cm.setDefaultMaxPerRoute(200);
                cm.setMaxForRoute(new HttpRoute(new HttpHost("localhost", 8080)), 700);
                cm.setMaxForRoute(new HttpRoute(new HttpHost("127.0.0.1", 8080)), 700);
                cm.setMaxTotal(7000);

                return new DefaultHttpClient(cm, params);
            } catch (NoSuchAlgorithmException ex) {
                throw new RuntimeException(ex);
            } catch (KeyManagementException ex) {
                throw new RuntimeException(ex);
            } catch (KeyStoreException ex) {
                throw new RuntimeException(ex);
            }
        }

    }
}
