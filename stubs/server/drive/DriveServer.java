// Local stand-in for Google Drive (v3 REST API), used by the tests and the start command so that
// nothing reaches a Google host. It keeps files and folders in memory and answers what the official
// Java client sends here: files list/get/create/update/delete, downloads (alt=media) and uploads
// (uploadType=media, multipart and resumable, gzip-encoded bodies included).
package drive;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.zip.GZIPInputStream;

/**
 * Request handling runs on pool threads, but each call to route holds this object's lock, so
 * files, uploads and lastTime are only touched under it. revoked is read before the lock is taken
 * and is written by revoke, so it is a concurrent set.
 */
public final class DriveServer {
  /**
   * A mimeType with the APPS prefix marks a Google-native file: it has no size in JSON and media
   * downloads are refused with 403.
   */
  private static final String FOLDER = "application/vnd.google-apps.folder", APPS = "application/vnd.google-apps.";
  /**
   * Used when a request has no fields parameter, and as the per-file fields of a list without one.
   */
  private static final List<String> DEFAULT_FIELDS = List.of("kind", "id", "name", "mimeType");
  /**
   * Without disableHtmlEscaping, Gson would write characters such as = and < in names and
   * descriptions as unicode escapes.
   */
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  private static final SecureRandom RANDOM = new SecureRandom();
  /**
   * Millisecond precision in UTC with a literal Z, matching the timestamps that tick produces.
   */
  private static final DateTimeFormatter TIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  private static final String STR = "'((?:[^'\\\\]|\\\\.)*)'"; // quoted q value with \' and \\ escapes
  /**
   * \G anchors each match where the previous one ended, so any text that no term covers makes find
   * fail. Group 1 is the field, 2 the operator, 3 a quoted value and 4 a bare word. Each term must
   * be followed by "and " or the end.
   */
  private static final Pattern TERM = Pattern.compile("\\G\\s*(\\w+)\\s*(=|contains\\b)\\s*(?:"
      + STR + "|(\\w+))\\s*(?:and\\s+|$)", Pattern.CASE_INSENSITIVE);
  /**
   * Group 1 is the start offset, or null for "*"; group 2 is the total, or "*" when it is still
   * unknown.
   */
  private static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+(?:\\*|(\\d+)-\\d+)/(\\*|\\d+)");

  /**
   * content starts empty, so a metadata-only file reports size 0.
   */
  private static final class DFile {
    String id, name, mimeType, description;
    List<String> parents = new ArrayList<>();
    Instant created, modified;
    long version = 1;
    boolean trashed;
    byte[] content = new byte[0];
  }

  /** An open resumable upload session: what to create/update once all bytes are in. */
  private record Upload(String fileId, JsonObject meta, String mime, Map<String, String> query,
      ByteArrayOutputStream data) {}

  /**
   * header and headerValue carry at most one extra response header; a null type sends no
   * Content-Type.
   */
  private record Reply(int code, String type, byte[] body, String header, String headerValue) {}

  @SuppressWarnings("serial")
  private static final class DriveError extends RuntimeException {
    final int code;
    final String reason;
    DriveError(int code, String reason, String message) { super(message); this.code = code; this.reason = reason; }
  }

  private final HttpServer http;
  /**
   * Daemon threads keep a server that was never stopped from holding the JVM open.
   */
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "drive-stand-in");
    t.setDaemon(true);
    return t;
  });
  /**
   * list walks this map, so results come in creation order. root is never stored here and so never
   * appears in a list.
   */
  private final Map<String, DFile> files = new LinkedHashMap<>(); // in creation order
  private final Map<String, Upload> uploads = new HashMap<>();
  private final Set<String> revoked = ConcurrentHashMap.newKeySet();
  private final DFile root = new DFile(); // "My Drive"; alias "root"
  private Instant lastTime = Instant.EPOCH;

  /**
   * Port 0 lets the system pick a free port on the loopback address; rootUrl reads back the bound
   * port.
   */
  private DriveServer() throws IOException {
    root.id = newId();
    root.name = "My Drive";
    root.mimeType = FOLDER;
    root.created = root.modified = tick();
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", this::handle);
    http.setExecutor(pool);
    http.start();
  }

  /** Starts a server on 127.0.0.1, on a free port. */
  public static DriveServer start() throws IOException { return new DriveServer(); }

  /** The Drive client's root URL, e.g. "http://127.0.0.1:PORT/". */
  public String rootUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

  /** Requests carrying "Authorization: Bearer token" get 401 from now on. */
  public void revoke(String token) { revoked.add(token); }

  public void stop() {
    // stop(0) closes at once, and shutdownNow interrupts running exchanges; all files are lost.
    http.stop(0);
    pool.shutdownNow();
  }

  // ---- HTTP plumbing ----

  private void handle(HttpExchange ex) throws IOException {
    Headers h = ex.getRequestHeaders();
    Reply reply;
    try {
      // The whole body is read before authentication, and gzip bodies are inflated first, so every
      // later step sees plain bytes.
      byte[] body = ex.getRequestBody().readAllBytes();
      if ("gzip".equalsIgnoreCase(h.getFirst("Content-Encoding"))) {
        body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
      }
      String auth = h.getFirst("Authorization");
      // The Bearer prefix is matched in any case: "bearer token-1" yields token-1. A missing or
      // other scheme yields an empty token and so a 401.
      String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
      if (token.isEmpty() || revoked.contains(token)) {
        throw new DriveError(401, "authError", "Request had invalid authentication credentials. "
            + "Expected OAuth 2 access token, login cookie or other valid authentication credential.");
      }
      String method = ex.getRequestMethod(), override = h.getFirst("X-HTTP-Method-Override");
      // A POST with X-HTTP-Method-Override, for example PATCH, is routed as that method.
      if (method.equals("POST") && override != null) method = override.toUpperCase(Locale.ROOT);
      Map<String, String> query = new HashMap<>();
      // An empty query gives one empty pair, which is skipped. A repeated key keeps its last
      // value, and a key without = maps to an empty string.
      for (String pair : Objects.toString(ex.getRequestURI().getRawQuery(), "").split("&")) {
        String[] kv = pair.split("=", 2);
        if (!pair.isEmpty()) query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
      }
      // Routing is serialized, so concurrent requests never interleave changes to the shared maps.
      synchronized (this) {
        reply = route(method, ex.getRequestURI().getRawPath(), query, h, body);
      }
    } catch (DriveError e) {
      reply = error(e.code, e.reason, e.getMessage());
    } catch (JsonParseException | IllegalStateException | IllegalArgumentException | IOException e) {
      reply = error(400, "invalid", "Invalid request: " + e.getMessage());
    } catch (RuntimeException e) {
      reply = error(500, "internalError", "Internal error: " + e);
    }
    if (reply.header() != null) ex.getResponseHeaders().set(reply.header(), reply.headerValue());
    if (reply.type() != null) ex.getResponseHeaders().set("Content-Type", reply.type());
    // An empty body is sent with length -1, meaning no body, as 204 and 308 replies need.
    ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
    ex.getResponseBody().write(reply.body());
    ex.close();
  }

  /**
   * Form decoding also turns + into a space.
   */
  private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

  private static Reply json(JsonElement body, int code) {
    return new Reply(code, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8),
        null, null);
  }

  /** Google-style error: {"error":{"code":..,"message":..,"errors":[{message,domain,reason}],"status":..}}. */
  private static Reply error(int code, String reason, String message) {
    // Codes outside 400, 401, 403 and 404, such as 500, get status INTERNAL.
    String status = Map.of(400, "INVALID_ARGUMENT", 401, "UNAUTHENTICATED", 403, "PERMISSION_DENIED",
        404, "NOT_FOUND").getOrDefault(code, "INTERNAL");
    List<?> errors = List.of(Map.of("message", message, "domain", "global", "reason", reason));
    return json(GSON.toJsonTree(Map.of("error",
        Map.of("code", code, "message", message, "errors", errors, "status", status))), code);
  }

  // ---- Drive API ----

  private Reply route(String method, String path, Map<String, String> q, Headers h, byte[] body) {
    // Resumable chunk PUTs are recognized by upload_id alone, whatever their path.
    if (method.equals("PUT") && q.containsKey("upload_id")) return uploadChunk(q.get("upload_id"), h, body);
    boolean upload = path.startsWith("/upload/"); // the client downloads alt=media from "/download/..."
    // The first path segment is cut at the second slash: /upload/drive/v3/files becomes
    // /drive/v3/files, and /download/drive/v3/files/ID becomes /drive/v3/files/ID.
    String p = upload || path.startsWith("/download/") ? path.substring(path.indexOf('/', 1)) : path;
    if (p.equals("/drive/v3/files")) {
      if (method.equals("GET") && !upload) return list(q);
      if (method.equals("POST")) return write(null, q, h, body, upload);
    } else if (p.startsWith("/drive/v3/files/") && p.indexOf('/', 16) < 0) {
      // The id is resolved before the method is checked, so an unknown id gives 404 for any
      // method.
      DFile f = find(decode(p.substring(16)));
      if (method.equals("GET") && !upload) {
        return "media".equals(q.get("alt")) ? media(f) : json(toJson(f, fields(q)), 200);
      }
      if (method.equals("PATCH")) return write(f, q, h, body, upload);
      if (method.equals("DELETE") && !upload) {
        // Only this entry is removed; files listing it as a parent are left unchanged.
        files.remove(f.id);
        return new Reply(204, null, new byte[0], null, null);
      }
    }
    throw new DriveError(404, "notFound", "Not Found: " + method + " " + path);
  }

  private DFile find(String id) {
    DFile f = id.equals("root") || id.equals(root.id) ? root : files.get(id);
    if (f == null) throw new DriveError(404, "notFound", "File not found: " + id + ".");
    return f;
  }

  private Reply list(Map<String, String> q) {
    // Every match is returned in one reply, with no paging.
    List<DFile> hits = files.values().stream().filter(query(q.get("q"))).toList();
    List<String> top = q.containsKey("fields") ? splitFields(q.get("fields"))
        : List.of("kind", "incompleteSearch", "files");
    List<String> perFile = DEFAULT_FIELDS; // "files(id,name)" selects per-file fields; "files" or "*" all of them
    for (String t : top) {
      // The inner list goes through fields, so files(*) selects all per-file fields.
      if (t.startsWith("files(") && t.endsWith(")")) perFile = fields(Map.of("fields", t.substring(6, t.length() - 1)));
      // && binds tighter than ||: a bare files counts as all per-file fields only when a fields
      // parameter was given. Example: fields=nextPageToken,files(id,name) gives per-file id and
      // name, and the reply holds only files, since nextPageToken is never set.
      if (t.equals("*") || t.equals("files") && q.containsKey("fields")) perFile = null;
    }
    JsonObject all = new JsonObject(), out = new JsonObject();
    all.addProperty("kind", "drive#fileList");
    all.addProperty("incompleteSearch", false);
    JsonArray array = new JsonArray();
    for (DFile f : hits) array.add(toJson(f, perFile));
    all.add("files", array);
    for (String t : top) {
      String key = t.startsWith("files(") ? "files" : t;
      if (all.has(key)) out.add(key, all.get(key));
    }
    return json(top.contains("*") ? all : out, 200);
  }

  /** A conjunction of: name = 'x', mimeType = 'x', fullText contains 'x', trashed = bool. */
  private Predicate<DFile> query(String q) {
    // A missing or blank q leaves this always-true predicate, so every stored file matches.
    Predicate<DFile> result = f -> true;
    String text = Objects.toString(q, "").trim();
    Matcher m = TERM.matcher(text);
    // Each match must start where the last ended. "name='x' and trashed=false" is consumed as
    // "name='x' and " and then "trashed=false".
    for (int pos = 0; pos < text.length(); pos = m.end()) {
      if (!m.find() || m.start() != pos) throw new DriveError(400, "invalid", "Invalid Value: q=" + q);
      String value = m.group(3) != null ? unescape(m.group(3)) : m.group(4);
      String lower = value.toLowerCase(Locale.ROOT);
      // Only the operator is lowercased. "Name = 'x'" matches TERM case-insensitively but reaches
      // the default branch as "Name =" and gives 400.
      String term = m.group(1) + " " + m.group(2).toLowerCase(Locale.ROOT);
      result = result.and(switch (term) {
        case "name =" -> f -> value.equals(f.name);
        // fullText searches only name and description, ignoring case; file content is not
        // searched.
        case "fullText contains" -> f -> (f.name + "\n" + Objects.toString(f.description, ""))
            .toLowerCase(Locale.ROOT).contains(lower);
        case "mimeType =" -> f -> value.equals(f.mimeType);
        // parseBoolean treats everything but true, in any case, as false.
        case "trashed =" -> f -> f.trashed == Boolean.parseBoolean(value);
        default -> throw new DriveError(400, "invalid", "Invalid Value: unsupported term '" + term + "' in q=" + q);
      });
    }
    return result;
  }

  /**
   * A backslash before any character is dropped: \' becomes ' and \\ becomes \.
   */
  private static String unescape(String s) { return s.replaceAll("\\\\(.)", "$1"); }

  /** Creates (target == null) or updates a file: metadata only, or uploadType media, multipart or resumable. */
  private Reply write(DFile target, Map<String, String> q, Headers h, byte[] body, boolean upload) {
    // A request outside /upload/ is metadata only ("none"); on /upload/ a missing uploadType means
    // media.
    String type = upload ? q.getOrDefault("uploadType", "media") : "none";
    DFile f = switch (type) {
      case "none" -> apply(target, meta(body), null, null, q);
      // A plain media upload sends no metadata; its Content-Type sets mimeType only if the file
      // has none yet.
      case "media" -> apply(target, new JsonObject(), body, h.getFirst("Content-Type"), q);
      case "multipart" -> {
        List<byte[]> parts = new ArrayList<>();
        List<String> types = new ArrayList<>();
        multipart(h.getFirst("Content-Type"), body, parts, types);
        if (parts.size() != 2) throw new DriveError(400, "badContent", "Expected a metadata and a media part");
        // The first part is JSON metadata and the second is the media.
        yield apply(target, meta(parts.get(0)), parts.get(1), types.get(1), q);
      }
      // Yields null so the code below opens a session instead of replying with a file.
      case "resumable" -> null;
      default -> throw new DriveError(400, "invalid", "Invalid Value: uploadType=" + type);
    };
    if (f != null) return json(toJson(f, fields(q)), 200);
    String id = newId();
    // The opening request's body is the metadata, and X-Upload-Content-Type gives the later
    // media's type.
    uploads.put(id, new Upload(target == null ? null : target.id, meta(body), h.getFirst("X-Upload-Content-Type"), q,
        new ByteArrayOutputStream()));
    // The client PUTs the bytes to this Location; route recognizes it by upload_id.
    return new Reply(200, null, new byte[0], "Location", rootUrl() + "upload/drive/v3/files?upload_id=" + id);
  }

  /** A PUT to a resumable session: "Content-Range: bytes a-b/total" (or "bytes * /total" to ask for the state). */
  private Reply uploadChunk(String id, Headers h, byte[] body) {
    Upload u = uploads.get(id);
    if (u == null) throw new DriveError(404, "notFound", "Upload session not found: " + id);
    Matcher m = CONTENT_RANGE.matcher(Objects.toString(h.getFirst("Content-Range"), "").trim());
    // A chunk must start exactly at the bytes held: with 100 held, "bytes 100-199/300" is accepted
    // and "bytes 0-99/300" gives 400.
    if (m.matches() && m.group(1) != null && Long.parseLong(m.group(1)) != u.data().size()) {
      throw new DriveError(400, "invalid", "Content-Range does not start at " + u.data().size());
    }
    if (!m.matches() || m.group(1) != null) u.data().writeBytes(body);
    long total = !m.matches() ? u.data().size() : m.group(2).equals("*") ? -1 : Long.parseLong(m.group(2));
    int have = u.data().size();
    // With 100 of 300 bytes the reply is 308 with Range bytes=0-99; before any byte arrives no
    // Range header is sent.
    if (total < 0 || have < total) { // 308 "Resume Incomplete", telling the client what arrived
      return new Reply(308, null, new byte[0], have == 0 ? null : "Range", "bytes=0-" + (have - 1));
    }
    // The session ends here, so a later PUT with this id gets 404. The target is looked up only
    // now, so a file deleted meanwhile also gives 404.
    uploads.remove(id);
    DFile target = u.fileId() == null ? null : find(u.fileId());
    return json(toJson(apply(target, u.meta(), u.data().toByteArray(), u.mime(), u.query()), fields(u.query())), 200);
  }

  private DFile apply(DFile f, JsonObject meta, byte[] content, String mediaType, Map<String, String> q) {
    List<String> parents = new ArrayList<>(f == null ? List.of() : f.parents);
    // Given parents are added to the existing ones, never replacing them. Each must exist, else
    // 404.
    if (meta.has("parents")) meta.getAsJsonArray("parents").forEach(p -> parents.add(find(p.getAsString()).id));
    Instant now = tick();
    if (f == null) {
      f = new DFile();
      f.id = newId();
      f.name = "Untitled";
      f.created = now;
      // A new file with no parents goes under root.
      if (parents.isEmpty()) parents.add(root.id);
      files.put(f.id, f);
    } else {
      // version starts at 1 and grows by one on every update.
      f.version++;
    }
    // LinkedHashSet drops duplicate parents and keeps their first order.
    f.parents = new ArrayList<>(new LinkedHashSet<>(parents));
    f.modified = now;
    // Only keys present in the metadata change the file; a JSON null sets the field to null.
    if (meta.has("name")) f.name = string(meta, "name");
    if (meta.has("description")) f.description = string(meta, "description");
    if (meta.has("mimeType")) f.mimeType = string(meta, "mimeType");
    // Existing files keep their mimeType. A new one takes the media type without parameters, so
    // "text/plain; charset=UTF-8" gives text/plain, or application/octet-stream when there is
    // none.
    if (f.mimeType == null) {
      f.mimeType = mediaType == null ? "application/octet-stream" : mediaType.split(";")[0].trim();
    }
    // A metadata-only update keeps the current bytes.
    if (content != null) f.content = content;
    return f;
  }

  private static String string(JsonObject o, String key) {
    return o.get(key).isJsonNull() ? null : o.get(key).getAsString();
  }

  private static JsonObject meta(byte[] body) {
    String s = new String(body, StandardCharsets.UTF_8);
    // A blank body means empty metadata; JSON that is not an object throws IllegalStateException,
    // which handle turns into 400.
    return s.isBlank() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
  }

  /** Splits a multipart/related body into its parts' bodies and content types. */
  private static void multipart(String contentType, byte[] body, List<byte[]> parts, List<String> types) {
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(Objects.toString(contentType, ""));
    if (!b.find()) throw new DriveError(400, "badContent", "Missing multipart boundary");
    // ISO-8859-1 maps each byte to one char and back, so binary media survives the String round
    // trip.
    String s = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + b.group(1); // byte-preserving
    // The loop ends at the closing "--boundary--" or when no further delimiter follows.
    for (int i = s.indexOf(delim); i >= 0 && !s.startsWith("--", i + delim.length()); ) {
      int start = i + delim.length(), end = s.indexOf("\r\n" + delim, start);
      if (end < 0) break;
      String part = s.substring(start, end);
      // The header block ends at the first blank line; a part without one is given a null type.
      int sep = Math.max(0, part.indexOf("\r\n\r\n"));
      Matcher t = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$").matcher(part.substring(0, sep));
      types.add(t.find() ? t.group(1) : null);
      parts.add(part.substring(Math.min(part.length(), sep + 4)).getBytes(StandardCharsets.ISO_8859_1));
      // Skips the CRLF so i points at the next delimiter.
      i = end + 2;
    }
  }

  private static Reply media(DFile f) {
    if (f.mimeType.startsWith(APPS)) {
      throw new DriveError(403, "fileNotDownloadable",
          "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
    }
    return new Reply(200, f.mimeType, f.content, null, null);
  }

  /** The file as Drive JSON, with only the given fields (null = all). */
  private static JsonObject toJson(DFile f, List<String> fields) {
    JsonObject all = new JsonObject(), out = new JsonObject();
    all.addProperty("kind", "drive#file");
    all.addProperty("id", f.id);
    all.addProperty("name", f.name);
    all.addProperty("mimeType", f.mimeType);
    if (f.description != null) all.addProperty("description", f.description);
    all.add("parents", GSON.toJsonTree(f.parents));
    all.addProperty("createdTime", TIME.format(f.created));
    all.addProperty("modifiedTime", TIME.format(f.modified));
    all.addProperty("version", Long.toString(f.version)); // Drive sends int64 values as JSON strings
    all.addProperty("trashed", f.trashed);
    // Google-native files get no size, as they have no binary content.
    if (!f.mimeType.startsWith(APPS)) all.addProperty("size", Long.toString(f.content.length));
    if (fields == null) return all;
    // Names not in the full object are silently dropped.
    for (String k : fields) if (all.has(k)) out.add(k, all.get(k));
    return out;
  }

  /** The "fields" parameter as top-level names: absent = id, name, mimeType, kind; "*" = null (all). */
  private static List<String> fields(Map<String, String> q) {
    String param = q.get("fields");
    // A blank fields parameter counts as absent.
    if (param == null || param.isBlank()) return DEFAULT_FIELDS;
    List<String> list = splitFields(param);
    // "*" anywhere in the list selects all fields.
    return list.contains("*") ? null : list;
  }

  /** Splits "a,b,files(c,d)" at top-level commas. */
  private static List<String> splitFields(String s) {
    List<String> out = new ArrayList<>();
    int depth = 0, start = 0;
    // depth keeps commas inside parentheses from splitting, and the appended ',' flushes the last
    // piece. "id, files(a,b)" gives id and files(a,b); blank pieces are skipped.
    for (int i = 0; i <= s.length(); i++) {
      char c = i < s.length() ? s.charAt(i) : ',';
      depth += c == '(' ? 1 : c == ')' ? -1 : 0;
      if (c == ',' && depth == 0) {
        if (!s.substring(start, i).isBlank()) out.add(s.substring(start, i).trim());
        start = i + 1;
      }
    }
    return out;
  }

  private static String newId() {
    byte[] b = new byte[24];
    RANDOM.nextBytes(b);
    // 24 random bytes encode to exactly 32 URL-safe characters, with no padding, after a leading
    // 1.
    return "1" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  /** Strictly increasing millisecond timestamps, so every change moves modifiedTime forward. */
  private Instant tick() {
    Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    // Two calls in the same millisecond return that millisecond and then one millisecond later; a
    // clock that steps back also gets lastTime plus one.
    return lastTime = now.isAfter(lastTime) ? now : lastTime.plusMillis(1);
  }
}
