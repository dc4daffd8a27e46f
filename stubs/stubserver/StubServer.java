/*
 * Stands in for the app's backend, which cannot be had here: the album API server, its OAuth
 * token endpoint, the Kakao account endpoints the app calls (token, users/me, logout) and the plain
 * web pages the app opens (terms, privacy, notices, help). One small in-memory server on
 * 127.0.0.1 (the JDK's HttpServer); AppConfig builds every URL from the system property
 * album.server, which is this server's baseUrl(). Sign-in is not rebuilt: the token endpoints
 * issue tokens for whatever code they are given. Api holds the routes, Model the records.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.MissingNode;

public final class StubServer {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private final Api api = new Api();
    private HttpServer http;
    private ExecutorService pool;
    private String baseUrl;

    private StubServer() {
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static StubServer start() {
        return start(0);
    }

    public static StubServer start(int port) {
        StubServer server = new StubServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.pool);
        server.baseUrl = "http://127.0.0.1:" + server.http.getAddress().getPort();
        server.api.baseUrl = server.baseUrl;
        server.http.createContext("/", server.new Handler());
        server.http.start();
        return server;
    }

    /** e.g. http://127.0.0.1:40123, without a trailing '/': the value for album.server. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** java stubserver.StubServer [port] : starts the server and prints its URL. */
    public static void main(String[] args) throws InterruptedException {
        final StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }

    // ---- helpers for tests: what another user or the server itself would do ----

    /** Makes the Kakao accounts behind two sign-in codes friends (each is created if new). */
    public void makeFriends(String codeA, String codeB) {
        synchronized (api) {
            api.makeFriends(codeA, codeB);
        }
    }

    /** Publishes a service notice: a NOTICE notification for every user and a row on the notices page. */
    public void addNotice(String title, String url) {
        synchronized (api) {
            api.addNotice(title, url);
        }
    }

    /** Publishes (or, with null, withdraws) the emergency notice the app shows at start. */
    public void setEmergencyNotice(String text) {
        synchronized (api) {
            api.setEmergencyNotice(text);
        }
    }

    /** The most photos one user may keep on the server (5000 at start). */
    public void setUserPhotoLimit(int limit) {
        synchronized (api) {
            api.userPhotoLimit = limit;
        }
    }

    /** The Kakao account behind the code is no longer linked to KakaoTalk: it has no hashed talk id. */
    public void unlinkTalk(String code) {
        synchronized (api) {
            api.unlinkTalk(code);
        }
    }

    /** The push token the app last sent for the user behind a sign-in code, or null. */
    public String pushToken(String code) {
        synchronized (api) {
            return api.pushToken(code);
        }
    }

    /**
     * Makes one API call as the user behind a sign-in code (signed in and registered if new), so a
     * test can act as another user: e.g. callAs("bob", "PUT", "/albums", "{...}"). Returns the
     * response body; an error status throws IllegalStateException with status and body.
     */
    public String callAs(String code, String method, String pathAndQuery, String json) {
        Resp resp;
        synchronized (api) {
            String token = api.signIn(code);
            Map<String, String> headers = new LinkedHashMap<String, String>();
            headers.put("authorization", "Bearer " + token);
            headers.put("content-type", "application/json");
            Req req = new Req(method, URI.create(pathAndQuery), headers,
                    json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
            resp = api.handle(req);
        }
        String body = new String(resp.body, StandardCharsets.UTF_8);
        if (resp.status >= 400) {
            throw new IllegalStateException(resp.status + " " + body);
        }
        return body;
    }

    private final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                Map<String, String> headers = new LinkedHashMap<String, String>();
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
                Req req = new Req(ex.getRequestMethod(), ex.getRequestURI(), headers, readAll(ex.getRequestBody()));
                Resp resp;
                synchronized (api) {
                    resp = api.handle(req);
                }
                for (Map.Entry<String, String> h : resp.headers.entrySet()) {
                    ex.getResponseHeaders().set(h.getKey(), h.getValue());
                }
                if (resp.contentType != null) {
                    ex.getResponseHeaders().set("Content-Type", resp.contentType);
                }
                // the HTTP server closes a connection the client asked to close: say so, so that
                // the client does not keep it for its next request
                if ("close".equalsIgnoreCase(req.header("connection"))) {
                    ex.getResponseHeaders().set("Connection", "close");
                }
                ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
                if (resp.body.length > 0) {
                    OutputStream out = ex.getResponseBody();
                    out.write(resp.body);
                    out.close();
                }
            } finally {
                ex.close();
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- request / response ----

    static final class Req {
        final String method;
        final String path;
        final Map<String, String> headers;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final byte[] body;
        private JsonNode json;

        Req(String method, URI uri, Map<String, String> headers, byte[] body) {
            this.method = method.toUpperCase();
            this.path = uri.getPath();
            this.headers = headers;
            this.body = body;
            parseQuery(uri.getRawQuery());
            String ct = header("content-type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parseQuery(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(key), decode(value));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        String param(String name) {
            return params.get(name);
        }

        boolean isWrite() {
            return method.equals("POST") || method.equals("PUT");
        }

        /** The JSON body; a missing node when the body is empty. */
        JsonNode json() {
            if (json == null) {
                try {
                    json = body.length == 0 ? MissingNode.getInstance() : MAPPER.readTree(new String(body, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new ApiError(400, "invalid_request", -100, "body is not JSON");
                }
                if (json == null) {
                    json = MissingNode.getInstance();
                }
            }
            return json;
        }

        /** The parts of a multipart/form-data body by name, each list in body order. */
        Map<String, List<Part>> parts() {
            String ct = header("content-type");
            int b = ct == null ? -1 : ct.indexOf("boundary=");
            if (b < 0) {
                throw new ApiError(400, "invalid_request", -100, "not multipart");
            }
            String boundary = ct.substring(b + 9).split(";")[0].trim().replace("\"", "");
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, List<Part>> parts = new LinkedHashMap<String, List<Part>>();
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                pos += delim.length;
                if (pos + 1 >= body.length || (body[pos] == '-' && body[pos + 1] == '-')) {
                    break;
                }
                pos += 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                int next = indexOf(body, delim, headEnd + 4);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(body, pos, headEnd - pos, StandardCharsets.ISO_8859_1);
                Part part = new Part(head, java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2));
                List<Part> list = parts.get(part.name);
                if (list == null) {
                    list = new ArrayList<Part>();
                    parts.put(part.name, list);
                }
                list.add(part);
                pos = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    static final class Part {
        final String name;
        final String charset;
        final byte[] data;

        Part(String head, byte[] data) {
            this.data = data;
            this.name = attr(head, "name=\"");
            String cs = attr(head, "charset=");
            this.charset = cs == null ? "UTF-8" : cs;
        }

        private static String attr(String head, String key) {
            int i = head.indexOf(key);
            if (i < 0) {
                return null;
            }
            int start = i + key.length();
            int end = start;
            while (end < head.length() && "\";\r\n".indexOf(head.charAt(end)) < 0) {
                end++;
            }
            return head.substring(start, end).trim();
        }

        String text() {
            return new String(data, Charset.forName(charset));
        }
    }

    static final class Resp {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            headers.put("X-Kakao-EOS", "true");
        }

        static Resp json(Object value) {
            try {
                return new Resp(200, "application/json;charset=UTF-8", MAPPER.writeValueAsBytes(value));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** A list page: X-Kakao-EOS says whether it is the last one. */
        static Resp page(Object value, boolean eos) {
            Resp resp = json(value);
            resp.headers.put("X-Kakao-EOS", String.valueOf(eos));
            return resp;
        }

        static Resp text(String contentType, String text) {
            return new Resp(200, contentType + ";charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Resp empty() {
            return new Resp(200, null, new byte[0]);
        }
    }

    /** An error answer: JSON with the "error" key and the code of the app's ErrorCode. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String error;
        final int code;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        ApiError(int status, String error, int code, String message) {
            super(message);
            this.status = status;
            this.error = error;
            this.code = code;
        }

        Resp toResp() {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("error", error);
            body.put("code", code);
            body.put("message", getMessage());
            Resp json = Resp.json(body);
            Resp resp = new Resp(status, json.contentType, json.body);
            resp.headers.putAll(headers);
            return resp;
        }
    }

    /** A w x h PNG in one colour (the stamp images). */
    static byte[] png(int w, int h, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16 & 0xff);
        out.write(v >>> 8 & 0xff);
        out.write(v & 0xff);
    }
}
