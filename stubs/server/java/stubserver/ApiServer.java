// Stand-in for the app's API server, which can't be had: a small local HTTP server that answers the
// paths api.ApiRequests builds with the JSON shapes the app's data classes parse, from an in-memory
// store seeded by seed.json. Plain JDK HttpServer plus gson; for tests and local runs only.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiServer {
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile Store store = new Store();
    private volatile Api api;

    private ApiServer(HttpServer server) {
        this.server = server;
        this.api = new Api(store, this::baseUrl);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Back to the seed data, so that each test starts from the same server. */
    public void reset() {
        Store fresh = new Store();
        api = new Api(fresh, this::baseUrl);
        store = fresh;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Req r = null;
        try {
            r = Req.parse(ex);
            synchronized (store) {
                reply = api.route(r);
                if (reply.json != null) reply = new Reply(reply.status, "application/json; charset=utf-8",
                        expandImages(reply.json.deepCopy()).toString().getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (ApiError e) {
            reply = error(e.status, e.errorCode, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, 0, String.valueOf(e));
        }
        System.err.println("[stub-api] " + ex.getRequestMethod() + " /" + (r == null ? "?" : r.path) + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        if (reply.bytes.length > 0) ex.getResponseBody().write(reply.bytes);
        ex.close();
    }

    private static Reply error(int status, int errorCode, String message) {
        return new Reply(status, "application/json; charset=utf-8",
                o("meta", Api.meta(status, errorCode, message)).toString().getBytes(StandardCharsets.UTF_8), null);
    }

    // ------------------------------------------------------------------ images

    private static final Pattern IMAGE_LIST_KEY = Pattern.compile("(?i).*(imagesizes|photosizes|icon|backgroundimage)$");

    /** Seed and store name images by a plain string; here they become image sizes served from images/. */
    private JsonElement expandImages(JsonElement e) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(this::expandImages);
        } else if (e.isJsonObject()) {
            JsonObject obj = e.getAsJsonObject();
            for (String key : new ArrayList<>(obj.keySet())) {
                JsonElement v = obj.get(key);
                boolean name = v.isJsonPrimitive() && v.getAsJsonPrimitive().isString();
                if (name && IMAGE_LIST_KEY.matcher(key).matches()) obj.add(key, sizes(v.getAsString()));
                else if (name && (key.equals("headlinePhoto") || key.equals("photo"))) obj.add(key, single(v.getAsString()));
                else expandImages(v);
            }
        }
        return e;
    }

    private String imageUrl(String name) {
        return name.startsWith("http") ? name : baseUrl() + "images/" + name;
    }

    private JsonArray sizes(String name) {
        JsonArray a = new JsonArray();
        if (!name.isEmpty()) for (int w : new int[]{320, 800}) {
            a.add(o("url", imageUrl(name) + "?w=" + w, "width", w, "height", w, "name", name));
        }
        return a;
    }

    private JsonObject single(String name) {
        return o("url", imageUrl(name), "width", 800, "height", 500, "name", name, "photoAuthorName", "", "photoSizes", sizes(name));
    }

    /** A small solid-colour PNG, its colour taken from the name (written by hand to keep AWT out). */
    static byte[] placeholderPng(String name) {
        int size = 16, h = name.hashCode();
        byte[] row = new byte[1 + size * 3], raw = new byte[row.length * size];
        for (int x = 0; x < size; x++) {
            row[1 + 3 * x] = (byte) (120 + (h & 0x7f));
            row[2 + 3 * x] = (byte) (120 + (h >> 8 & 0x7f));
            row[3 + 3 * x] = (byte) (120 + (h >> 16 & 0x7f));
        }
        for (int y = 0; y < size; y++) System.arraycopy(row, 0, raw, y * row.length, row.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) {
            z.write(raw);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pngChunk(out, "IDAT", packed.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ------------------------------------------------------------------ small helpers

    static String iso(long ms) {
        return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** An object from key, value pairs; values may be JSON, strings, numbers, booleans or null. */
    static JsonObject o(Object... kv) {
        JsonObject obj = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) obj.add((String) kv[i], j(kv[i + 1]));
        return obj;
    }

    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(String.valueOf(v));
    }

    static <T> JsonArray arr(Collection<T> items, Function<T, ?> view) {
        JsonArray a = new JsonArray();
        for (T item : items) a.add(j(view.apply(item)));
        return a;
    }

    static String str(JsonObject obj, String key) {
        JsonElement v = obj == null ? null : obj.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static <T> List<T> page(List<T> list, int skip, int limit) {
        int from = Math.min(Math.max(skip, 0), list.size());
        return new ArrayList<>(list.subList(from, limit < 0 ? list.size() : Math.min(list.size(), from + limit)));
    }

    /** An error reply: HTTP status plus meta.code, meta.errorCode and meta.message. */
    static class ApiError extends RuntimeException {
        final int status, errorCode;

        ApiError(int status, int errorCode, String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] bytes;
        final JsonElement json;

        Reply(int status, String type, byte[] bytes, JsonElement json) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
            this.json = json;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, null, null, json);
        }

        static Reply bytes(String type, byte[] bytes) {
            return new Reply(200, type, bytes, null);
        }
    }

    /** One request: path segments, and the query, form fields, files and JSON body it carries. */
    static class Req {
        String method, path;
        String[] segs;
        final Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        final List<byte[]> files = new ArrayList<>();
        JsonObject json;

        static Req parse(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            r.segs = r.path.split("/");
            decodePairs(ex.getRequestURI().getRawQuery(), r.query);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.startsWith("multipart/") && boundary.find()) {
                r.multipart(body, boundary.group(1));
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                decodePairs(new String(body, StandardCharsets.UTF_8), r.form);
            } else if (new String(body, StandardCharsets.UTF_8).trim().startsWith("{")) {
                r.json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            return r;
        }

        private static void decodePairs(String raw, Map<String, String> into) {
            if (raw == null) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        private void multipart(byte[] body, String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
            Pattern name = Pattern.compile("name=\"([^\"]*)\"");
            int pos = all.indexOf(delim);
            while (pos >= 0 && !all.startsWith("--", pos + delim.length())) {
                int next = all.indexOf(delim, pos + delim.length());
                if (next < 0) break;
                String part = all.substring(pos + delim.length(), next);
                int split = part.indexOf("\r\n\r\n");
                if (split >= 0) {
                    String headers = part.substring(0, split);
                    byte[] content = part.substring(split + 4, Math.max(split + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
                    Matcher m = name.matcher(headers);
                    if (headers.contains("filename=")) files.add(content);
                    else if (m.find()) form.put(m.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        /** A parameter from the query, then the form fields, then the JSON body; null when absent. */
        String p(String key) {
            if (query.containsKey(key)) return query.get(key);
            if (form.containsKey(key)) return form.get(key);
            return json != null && json.has(key) && !json.get(key).isJsonNull() && json.get(key).isJsonPrimitive()
                    ? json.get(key).getAsString() : null;
        }

        String p(String key, String fallback) {
            String v = p(key);
            return v == null || v.isEmpty() ? fallback : v;
        }

        int num(String key, int fallback) {
            try {
                return Integer.parseInt(p(key, String.valueOf(fallback)));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** Path segment i, or "" past the end. */
        String at(int i) {
            return i < segs.length ? segs[i] : "";
        }
    }
}
