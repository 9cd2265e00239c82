/*
 * STAND-IN, not the app's code: no Google Drive server can be had here. This is a small working
 * replacement of the Drive v3 REST calls the app makes (DriveServiceHelper and
 * GoogleDriveRestActivity), kept in memory and bound to 127.0.0.1 only. Point the app at it with
 * the "drive_root_url" setting (its rootUrl()).
 *
 * Served: files.list (q as the app builds it: and-joined 'ID' in parents, name and mimeType with
 * = or !=, trashed=; fields, pageSize/pageToken, orderBy name), files.get (metadata, and content
 * with alt=media, also on /download/), files.create (metadata only, or with content by resumable
 * upload), files.update (metadata, properties, trashed; content by resumable upload) and
 * files.delete. The Java client sends PATCH as POST with X-HTTP-Method-Override and gzips JSON
 * bodies; both are handled. Requests must carry the bearer token when one is set. Errors use
 * Google's JSON error shape.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class LocalDriveServer implements AutoCloseable {
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    public static final String ROOT_ID = "0AlocalRootFolder";

    /** One Drive item. */
    public static final class StoredFile {
        public String id, name, mimeType;
        public final List<String> parents = new ArrayList<>();
        public final Map<String, String> properties = new LinkedHashMap<>();
        public boolean trashed;
        public long createdTime, modifiedTime, version;
        public byte[] content = new byte[0];

        public String text() { return new String(content, StandardCharsets.UTF_8); }
    }

    private static final class Upload {
        String fileId, mimeType; Map<String, String> query; JsonObject metadata;
    }

    private static final class DriveError extends RuntimeException {
        final int code; final String reason;
        DriveError(int code, String reason, String message) { super(message); this.code = code; this.reason = reason; }
    }

    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong ids = new AtomicLong(1000);
    private final String token;
    private final HttpServer server;

    /** @param token the bearer token every request must carry, or null to accept any request */
    public LocalDriveServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String rootUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    /** "METHOD path?query" of each request served, oldest first. */
    public List<String> requests() { synchronized (requestLog) { return new ArrayList<>(requestLog); } }

    @Override public void close() { server.stop(0); }

    // ---------------------------------------------------------------- seeding and inspection

    public synchronized String addFolder(String name, String parentId) {
        JsonObject meta = new JsonObject();
        meta.addProperty("name", name);
        meta.addProperty("mimeType", FOLDER_MIME);
        meta.add("parents", parentList(parentId));
        return create(meta, null, null).id;
    }

    public synchronized String addFile(String name, String parentId, String text, Map<String, String> properties) {
        JsonObject meta = new JsonObject();
        meta.addProperty("name", name);
        meta.addProperty("mimeType", "text/plain");
        meta.add("parents", parentList(parentId));
        meta.add("properties", new Gson().toJsonTree(properties));
        return create(meta, text.getBytes(StandardCharsets.UTF_8), null).id;
    }

    /** Files whose parents include parentId, trashed or not, in creation order. */
    public synchronized List<StoredFile> children(String parentId) {
        List<StoredFile> out = new ArrayList<>();
        for (StoredFile f : files.values()) if (f.parents.contains(resolve(parentId))) out.add(f);
        return out;
    }

    private static JsonArray parentList(String parentId) {
        JsonArray a = new JsonArray();
        a.add(parentId == null ? "root" : parentId);
        return a;
    }

    // ---------------------------------------------------------------- HTTP dispatch

    private static final Pattern FILES = Pattern.compile("/(upload/|download/)?drive/v3/files(?:/([^/]+))?");

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) method = override.toUpperCase(Locale.ROOT);
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> q = parseQuery(rawQuery);
            byte[] body = readBody(ex);
            requestLog.add(method + " " + ex.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery));
            if (token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization")))
                throw new DriveError(401, "authError", "Invalid Credentials");
            Matcher m = FILES.matcher(ex.getRequestURI().getRawPath());
            if (!m.matches()) throw new DriveError(404, "notFound", "Not Found");
            boolean upload = "upload/".equals(m.group(1)), download = "download/".equals(m.group(1));
            String id = m.group(2) == null ? null : URLDecoder.decode(m.group(2), "UTF-8");
            synchronized (this) {
                if (upload) handleUpload(ex, method, id, q, body);
                else if (download && !(id != null && method.equals("GET") && "media".equals(q.get("alt"))))
                    throw new DriveError(404, "notFound", "Not Found");
                else if (id == null && method.equals("GET")) sendJson(ex, 200, list(q));
                else if (id == null && method.equals("POST")) sendJson(ex, 200, select(toJson(create(parseJson(body), null, null)), q.get("fields"), false));
                else if (id != null && method.equals("GET")) {
                    StoredFile f = require(id);
                    if ("media".equals(q.get("alt"))) send(ex, 200, f.mimeType, f.content);
                    else sendJson(ex, 200, select(toJson(f), q.get("fields"), false));
                } else if (id != null && method.equals("PATCH"))
                    sendJson(ex, 200, select(toJson(update(require(id), parseJson(body), null)), q.get("fields"), false));
                else if (id != null && method.equals("DELETE")) { delete(require(id)); send(ex, 204, null, null); }
                else throw new DriveError(405, "methodNotAllowed", method + " not supported here");
            }
        } catch (DriveError e) {
            JsonObject err = new JsonObject(), one = new JsonObject(), wrap = new JsonObject();
            one.addProperty("domain", "global"); one.addProperty("reason", e.reason); one.addProperty("message", e.getMessage());
            JsonArray errors = new JsonArray(); errors.add(one);
            err.addProperty("code", e.code); err.addProperty("message", e.getMessage()); err.add("errors", errors);
            wrap.add("error", err);
            sendJson(ex, e.code, wrap);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Resumable uploads: a POST (create) or PATCH (update) opens a session, one PUT brings the content. */
    private void handleUpload(HttpExchange ex, String method, String id, Map<String, String> q, byte[] body) throws IOException {
        if (method.equals("PUT") && q.containsKey("upload_id")) {
            Upload u = uploads.remove(q.get("upload_id"));
            if (u == null) throw new DriveError(404, "notFound", "No such upload session");
            // The whole content must arrive in this single PUT; real Drive also takes it in ranged
            // chunks, answering 308 until the last one.
            StoredFile f = u.fileId == null ? create(u.metadata, body, u.mimeType) : update(require(u.fileId), u.metadata, body);
            sendJson(ex, 200, select(toJson(f), u.query.get("fields"), false));
            return;
        }
        boolean opens = (method.equals("POST") && id == null) || (method.equals("PATCH") && id != null);
        // Only resumable uploads are taken; uploadType=media or multipart, which real Drive also
        // accepts, give 400 here.
        if (!opens || !"resumable".equals(q.get("uploadType")))
            throw new DriveError(400, "invalidParameter", "Invalid upload: " + method + " " + q.get("uploadType"));
        Upload u = new Upload();
        u.fileId = id; u.query = q; u.metadata = parseJson(body);
        u.mimeType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
        if (id != null) require(id);
        String sid = "s" + ids.incrementAndGet();
        uploads.put(sid, u);
        ex.getResponseHeaders().add("Location", rootUrl().replaceAll("/$", "") + ex.getRequestURI().getRawPath()
                + "?uploadType=resumable&upload_id=" + sid);
        send(ex, 200, null, null);
    }

    // ---------------------------------------------------------------- the store

    private StoredFile require(String id) {
        StoredFile f = files.get(resolve(id));
        if (f == null) throw new DriveError(404, "notFound", "File not found: " + id + ".");
        return f;
    }

    private static String resolve(String id) { return "root".equals(id) ? ROOT_ID : id; }

    private StoredFile create(JsonObject meta, byte[] content, String uploadMime) {
        StoredFile f = new StoredFile();
        f.id = "f" + ids.incrementAndGet();
        f.name = str(meta, "name", "Untitled");
        f.mimeType = str(meta, "mimeType", uploadMime != null ? uploadMime : "application/octet-stream");
        JsonArray parents = meta.has("parents") ? meta.getAsJsonArray("parents") : parentList(null);
        for (JsonElement p : parents) {
            String pid = resolve(p.getAsString());
            StoredFile parent = files.get(pid);
            if (!pid.equals(ROOT_ID) && (parent == null || !FOLDER_MIME.equals(parent.mimeType)))
                throw new DriveError(404, "notFound", "File not found: " + p.getAsString() + ".");
            f.parents.add(pid);
        }
        f.createdTime = System.currentTimeMillis();
        meta.remove("parents");
        files.put(f.id, f);
        return update(f, meta, content);
    }

    private StoredFile update(StoredFile f, JsonObject meta, byte[] content) {
        // The addParents and removeParents query parameters that real Drive uses to move an item
        // are not read here, so parents can only be set on create.
        if (meta.has("parents"))
            throw new DriveError(403, "fieldNotWritable", "The parents field is not directly writable in update requests.");
        // Only name, mimeType, trashed, properties and modifiedTime are read; other writable
        // fields such as description or appProperties are dropped silently here, where real Drive
        // stores them.
        f.name = str(meta, "name", f.name);
        f.mimeType = str(meta, "mimeType", f.mimeType);
        if (meta.has("trashed")) f.trashed = meta.get("trashed").getAsBoolean();
        if (meta.has("properties") && meta.get("properties").isJsonObject())
            for (Map.Entry<String, JsonElement> e : meta.getAsJsonObject("properties").entrySet())
                if (e.getValue().isJsonNull()) f.properties.remove(e.getKey());
                else f.properties.put(e.getKey(), e.getValue().getAsString());
        if (content != null) f.content = content;
        f.modifiedTime = meta.has("modifiedTime") ? Instant.parse(meta.get("modifiedTime").getAsString()).toEpochMilli()
                : System.currentTimeMillis();
        f.version++;
        return f;
    }

    private void delete(StoredFile f) {
        files.remove(f.id);
        for (StoredFile child : new ArrayList<>(files.values()))
            if (child.parents.contains(f.id) && files.containsKey(child.id)) delete(child);
    }

    private JsonObject list(Map<String, String> q) {
        Predicate<StoredFile> filter = q.get("q") == null ? f -> true : parseQ(q.get("q"));
        List<StoredFile> hits = new ArrayList<>();
        for (StoredFile f : files.values()) if (filter.test(f)) hits.add(f);
        if (q.get("orderBy") != null) {
            // Only orderBy=name is accepted here, compared without case; real Drive also takes
            // other keys such as modifiedTime and a desc suffix, which this stub answers with 400.
            if (!q.get("orderBy").equals("name")) throw new DriveError(400, "invalidParameter", "Invalid Value: orderBy");
            hits.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        }
        int size = Math.min(Integer.parseInt(q.getOrDefault("pageSize", "100")), 1000);
        // The page token here is a plain numeric offset into the hits, while real Drive tokens are
        // opaque strings.
        int start = q.get("pageToken") == null ? 0 : Integer.parseInt(q.get("pageToken"));
        JsonObject out = new JsonObject();
        out.addProperty("kind", "drive#fileList");
        if (start + size < hits.size()) out.addProperty("nextPageToken", String.valueOf(start + size));
        JsonArray arr = new JsonArray();
        for (StoredFile f : hits.subList(Math.min(start, hits.size()), Math.min(start + size, hits.size()))) arr.add(toJson(f));
        out.add("files", arr);
        return select(out, q.get("fields"), true);
    }

    // ---------------------------------------------------------------- JSON and fields masks

    private JsonObject toJson(StoredFile f) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", f.id);
        o.addProperty("name", f.name);
        o.addProperty("mimeType", f.mimeType);
        JsonArray parents = new JsonArray();
        for (String p : f.parents) parents.add(p);
        o.add("parents", parents);
        if (!f.properties.isEmpty()) o.add("properties", new Gson().toJsonTree(f.properties));
        o.addProperty("trashed", f.trashed);
        // starred is always false and capabilities hold only canTrash, always true, whatever the
        // item; real Drive reports the item's own star and permissions.
        o.addProperty("starred", false);
        o.addProperty("createdTime", Instant.ofEpochMilli(f.createdTime).toString());
        o.addProperty("modifiedTime", Instant.ofEpochMilli(f.modifiedTime).toString());
        o.addProperty("version", String.valueOf(f.version));       // int64 values travel as strings
        if (!FOLDER_MIME.equals(f.mimeType)) o.addProperty("size", String.valueOf(f.content.length));
        JsonObject caps = new JsonObject();
        caps.addProperty("canTrash", true);
        o.add("capabilities", caps);
        return o;
    }

    /** Applies a fields mask such as "nextPageToken, files(id, name, capabilities/canTrash)". */
    private static JsonObject select(JsonObject full, String fields, boolean isList) {
        if (fields == null) fields = isList ? "kind,nextPageToken,files(kind,id,name,mimeType)" : "kind,id,name,mimeType";
        String mask = fields.replaceAll("\\s", "");
        int[] pos = {0};
        Map<String, Object> parsed = parseMask(mask, pos);
        if (pos[0] != mask.length()) throw new DriveError(400, "invalidParameter", "Invalid field selection " + fields);
        return (JsonObject) apply(full, parsed);
    }

    /** Mask grammar: sel (',' sel)*, sel = name('/'name)* ['(' mask ')']; a null value keeps all. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseMask(String s, int[] pos) {
        Map<String, Object> mask = new LinkedHashMap<>();
        while (pos[0] < s.length() && s.charAt(pos[0]) != ')') {
            int start = pos[0];
            while (pos[0] < s.length() && ",()".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
            String[] path = s.substring(start, pos[0]).split("/");
            Map<String, Object> sub = null;
            if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
                pos[0]++;
                sub = parseMask(s, pos);
                if (pos[0] >= s.length()) throw new DriveError(400, "invalidParameter", "Invalid field selection");
                pos[0]++;
            }
            Map<String, Object> node = mask;
            for (int i = 0; i < path.length; i++) {
                if (path[i].isEmpty()) throw new DriveError(400, "invalidParameter", "Invalid field selection");
                if (i == path.length - 1) node.put(path[i], sub);
                else node = (Map<String, Object>) node.computeIfAbsent(path[i], k -> new LinkedHashMap<String, Object>());
            }
            if (pos[0] < s.length() && s.charAt(pos[0]) == ',') pos[0]++;
        }
        return mask;
    }

    @SuppressWarnings("unchecked")
    private static JsonElement apply(JsonElement el, Map<String, Object> mask) {
        if (mask == null) return el;
        if (el.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : el.getAsJsonArray()) out.add(apply(e, mask));
            return out;
        }
        if (!el.isJsonObject()) return el;
        JsonObject out = new JsonObject();
        for (Map.Entry<String, Object> e : mask.entrySet()) {
            JsonElement v = el.getAsJsonObject().get(e.getKey());
            if (v != null) out.add(e.getKey(), apply(v, (Map<String, Object>) e.getValue()));
        }
        return out;
    }

    // ---------------------------------------------------------------- the q forms the app builds

    // one clause: 'ID' in parents | name|mimeType (=|!=) 'S' | trashed=true|false; \' escapes
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(name|mimeType)\\s*(=|!=)\\s*'((?:[^'\\\\]|\\\\.)*)'|trashed\\s*=\\s*(true|false))\\s*");

    /** Clauses joined with "and" (the app sometimes glues "and" to a closing quote). */
    private static Predicate<StoredFile> parseQ(String q) {
        Predicate<StoredFile> all = f -> true;
        Matcher m = CLAUSE.matcher(q);
        int at = 0;
        while (true) {
            // Clauses outside the few forms in CLAUSE, such as contains, or, not or fullText, give
            // 400 here although real Drive accepts them.
            if (!m.find(at) || m.start() != at) throw new DriveError(400, "invalid", "Invalid Value");
            all = all.and(clause(m));
            at = m.end();
            if (at == q.length()) return all;
            if (!q.startsWith("and", at)) throw new DriveError(400, "invalid", "Invalid Value");
            at += 3;
        }
    }

    private static Predicate<StoredFile> clause(Matcher m) {
        if (m.group(1) != null) {
            String parent = resolve(unescape(m.group(1)));
            return f -> f.parents.contains(parent);
        }
        if (m.group(2) != null) {
            String value = unescape(m.group(4));
            boolean name = m.group(2).equals("name");
            Predicate<StoredFile> equal = f -> (name ? f.name : f.mimeType).equals(value);
            return m.group(3).equals("=") ? equal : equal.negate();
        }
        boolean trashed = Boolean.parseBoolean(m.group(5));
        return f -> f.trashed == trashed;
    }

    private static String unescape(String s) { return s.replaceAll("\\\\(.)", "$1"); }

    // ---------------------------------------------------------------- plumbing

    private static String str(JsonObject o, String key, String dflt) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? dflt : e.getAsString();
    }

    private static JsonObject parseJson(byte[] body) {
        if (body.length == 0) return new JsonObject();
        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (!e.isJsonObject()) throw new DriveError(400, "parseError", "Parse Error");
        return e.getAsJsonObject();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().add("Content-Type", contentType);
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(code, code == 204 || empty ? -1 : body.length);
        if (!empty) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        ex.close();
    }
}
