// Stand-in for the vendor's cloud scan / ask / log servers, for local runs and tests.
//
// It serves, on 127.0.0.1 and a free port, every endpoint the app and its scan SDK call, and
// answers from a data file (see verdicts.txt beside this file) and from what it has received.
// The app uses http://127.0.0.1:<port>/ as the base URL of the scan host and of the API and SLA
// hosts. Repeated slashes in a request path are treated as one, so "<base>/" + "/v2/ask" works.
//
//   GET  /sdk/info/<sdk version>  200 {"api_version":..., "stat":[...]}, Cache-Control: max-age=<n>
//   POST /v<api>/virus/scan       200 {"packages":[one answer per submitted package that has an md5]}
//   POST /v<api>/virus/deepscan   200 {"md5":..., "virus_score":..., "virus_name":...} from the rules
//   GET  /v<api>/missing/<md5>    200 when no uploaded file has that MD5, else 404
//   POST /v<api>/upload           multipart "file" part stored under its computed MD5, 201
//   POST /v2/ask                  form apikey, aid, data=[md5...]; 200 {"success":true,"msgid":...,
//                                 "results":[the submitted MD5s the data file does not list]}
//   POST /serv/log_event/         form data=[event...]; events recorded, 200 {"success":true}
//   anything else                 404; a body that can't be read as the endpoint expects: 400
//
// Data file format, one entry a line, fields separated by spaces or tabs; blank lines and lines
// starting with # are skipped; MD5s are 32 hex digits in any letter case:
//   api_version <version>             API version sent by /sdk/info (default 4)
//   max_age <seconds>                 max-age of the /sdk/info Cache-Control header (default 3600)
//   stat <field name>                 one stat field name listed by /sdk/info
//   verdict <MD5> <score> <virus name> [summary item; summary item; ...]
//                                     known file with a verdict (the summary is the rest of the line)
//   clean <MD5>                       known clean file: score 0, virus name "benign"
//   deep <MD5>                        known file the server wants deep-scanned: no score, deep_scan true
//   rule <kind> <value> <score> <virus name>
//                                     deep-scan rule; kind is permission, provider, feature, intent
//                                     or network (matched exactly against the app_permissions,
//                                     providers, features, intents or networks list of a deep-scan
//                                     request). The matching rule with the highest score wins (the
//                                     earlier line on a tie); no match gives score 0, "benign".
// A later line for the same MD5 replaces an earlier one.
//
// A scan answers an MD5 the data file does not list with virus_score null and upload true.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudScanServer {

    /** The shipped data file, relative to the project root. */
    public static final String DEFAULT_DATA_FILE = "stubs/server/verdicts.txt";

    private static final Pattern SDK_INFO = Pattern.compile("/sdk/info/[^/]+");
    private static final Pattern SCAN = Pattern.compile("/v[^/]+/virus/scan");
    private static final Pattern DEEP_SCAN = Pattern.compile("/v[^/]+/virus/deepscan");
    private static final Pattern MISSING = Pattern.compile("/v[^/]+/missing/([^/]+)");
    private static final Pattern UPLOAD = Pattern.compile("/v[^/]+/upload");

    /** Deep-scan rule kinds and the request lists they are matched against. */
    private static final Map<String, String> RULE_FIELDS = Map.of(
            "permission", "app_permissions",
            "provider", "providers",
            "feature", "features",
            "intent", "intents",
            "network", "networks");

    private enum Kind { VERDICT, CLEAN, DEEP }

    private static final class Entry {
        final Kind kind;
        final int score;
        final String virusName;
        final List<String> summary;

        Entry(Kind kind, int score, String virusName, List<String> summary) {
            this.kind = kind;
            this.score = score;
            this.virusName = virusName;
            this.summary = summary;
        }
    }

    private static final class Rule {
        final String field;
        final String value;
        final int score;
        final String virusName;

        Rule(String field, String value, int score, String virusName) {
            this.field = field;
            this.value = value;
            this.score = score;
            this.virusName = virusName;
        }
    }

    // From the data file; not changed after the constructor.
    private String apiVersion = "4";
    private int maxAge = 3600;
    private final List<String> statFields = new ArrayList<>();
    private final Map<String, Entry> entries = new HashMap<>(); // key: uppercase MD5
    private final List<Rule> rules = new ArrayList<>();

    // What the server received.
    private final List<String> scanRequests = new CopyOnWriteArrayList<>();
    private final List<String> deepScanRequests = new CopyOnWriteArrayList<>();
    private final List<List<String>> askRequests = new CopyOnWriteArrayList<>();
    private final List<String> logEvents = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>(); // key: uppercase MD5
    private final AtomicInteger askCount = new AtomicInteger();

    private HttpServer server;
    private ExecutorService executor;

    /** Reads the data file. */
    public CloudScanServer(Path dataFile) throws IOException {
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            parseLine(line);
        }
    }

    private void parseLine(String line) {
        String[] f = line.split("\\s+", 5);
        switch (f[0]) {
            case "api_version":
                apiVersion = f[1];
                break;
            case "max_age":
                maxAge = Integer.parseInt(f[1]);
                break;
            case "stat":
                statFields.add(f[1]);
                break;
            case "verdict":
                List<String> summary = new ArrayList<>();
                if (f.length == 5) {
                    for (String item : f[4].split(";")) {
                        if (!item.trim().isEmpty()) {
                            summary.add(item.trim());
                        }
                    }
                }
                entries.put(md5Key(f[1]), new Entry(Kind.VERDICT, Integer.parseInt(f[2]), f[3], summary));
                break;
            case "clean":
                entries.put(md5Key(f[1]), new Entry(Kind.CLEAN, 0, "benign", List.of()));
                break;
            case "deep":
                entries.put(md5Key(f[1]), new Entry(Kind.DEEP, 0, null, List.of()));
                break;
            case "rule":
                rules.add(new Rule(RULE_FIELDS.get(f[1]), f[2], Integer.parseInt(f[3]), f[4]));
                break;
            default:
                throw new IllegalArgumentException("unknown entry " + f[0]);
        }
    }

    private static String md5Key(String md5) {
        return md5.toUpperCase(Locale.ROOT);
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public synchronized void start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "CloudScanServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized int getPort() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** Bodies of all scan requests, oldest first. */
    public List<String> getScanRequests() {
        return List.copyOf(scanRequests);
    }

    /** Bodies of all deep-scan requests, oldest first. */
    public List<String> getDeepScanRequests() {
        return List.copyOf(deepScanRequests);
    }

    /** The MD5 list of each ask request, as sent, oldest first. */
    public List<List<String>> getAskRequests() {
        return List.copyOf(askRequests);
    }

    /** Each logged event as JSON text, oldest first. */
    public List<String> getLogEvents() {
        return List.copyOf(logEvents);
    }

    /** Uppercase MD5s of the uploaded files. */
    public Set<String> getUploadedMd5s() {
        return Set.copyOf(uploads.keySet());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The request target as sent: URI.getPath() would read "//v2/ask" as host "v2", path "/ask".
            URI uri = exchange.getRequestURI();
            String target = uri.isAbsolute() ? uri.getRawPath() : uri.toString();
            int query = target.indexOf('?');
            String path = (query < 0 ? target : target.substring(0, query)).replaceAll("/{2,}", "/");
            String method = exchange.getRequestMethod();
            Matcher missing = MISSING.matcher(path);
            if (method.equals("GET") && SDK_INFO.matcher(path).matches()) {
                sdkInfo(exchange);
            } else if (method.equals("GET") && missing.matches()) {
                String md5 = missing.group(1).toUpperCase(Locale.ROOT);
                exchange.sendResponseHeaders(uploads.containsKey(md5) ? 404 : 200, -1);
            } else if (method.equals("POST") && SCAN.matcher(path).matches()) {
                scan(exchange);
            } else if (method.equals("POST") && DEEP_SCAN.matcher(path).matches()) {
                deepScan(exchange);
            } else if (method.equals("POST") && UPLOAD.matcher(path).matches()) {
                upload(exchange);
            } else if (method.equals("POST") && path.equals("/v2/ask")) {
                ask(exchange);
            } else if (method.equals("POST")
                    && (path.equals("/serv/log_event/") || path.equals("/serv/log_event"))) {
                logEvent(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException
                | JsonParseException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e.getMessage()));
            sendJson(exchange, 400, error);
        } finally {
            exchange.close();
        }
    }

    private void sdkInfo(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("api_version", apiVersion);
        JsonArray stat = new JsonArray();
        for (String name : statFields) {
            stat.add(name);
        }
        answer.add("stat", stat);
        exchange.getResponseHeaders().set("Cache-Control", "max-age=" + maxAge);
        sendJson(exchange, 200, answer);
    }

    private void scan(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        scanRequests.add(body);
        JsonArray packages = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("packages");
        JsonArray answers = new JsonArray();
        for (JsonElement element : packages) {
            JsonElement md5 = element.getAsJsonObject().get("md5");
            if (md5 != null && !md5.isJsonNull()) {
                answers.add(scanAnswer(md5.getAsString()));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("packages", answers);
        sendJson(exchange, 200, answer);
    }

    private JsonObject scanAnswer(String md5) {
        Entry entry = entries.get(md5.toUpperCase(Locale.ROOT));
        JsonObject answer = new JsonObject();
        answer.addProperty("md5", md5);
        JsonArray summary = new JsonArray();
        if (entry == null || entry.kind == Kind.DEEP) {
            // no verdict: no score, and no virus_name at all (the app's scan parse expects it absent)
            answer.add("virus_score", JsonNull.INSTANCE);
        } else {
            answer.addProperty("virus_score", entry.score);
            answer.addProperty("virus_name", entry.virusName);
            for (String item : entry.summary) {
                summary.add(item);
            }
        }
        answer.add("summary", summary);
        answer.addProperty("upload", entry == null);
        answer.addProperty("deep_scan", entry != null && entry.kind == Kind.DEEP);
        return answer;
    }

    private void deepScan(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        deepScanRequests.add(body);
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonElement md5 = request.get("md5");
        int score = 0;
        String virusName = "benign";
        for (Rule rule : rules) {
            if (rule.score > score && listContains(request.get(rule.field), rule.value)) {
                score = rule.score;
                virusName = rule.virusName;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("md5", md5.getAsString());
        answer.addProperty("virus_score", score);
        answer.addProperty("virus_name", virusName);
        sendJson(exchange, 200, answer);
    }

    private static boolean listContains(JsonElement list, String value) {
        if (list == null || !list.isJsonArray()) {
            return false;
        }
        for (JsonElement element : list.getAsJsonArray()) {
            if (element.isJsonPrimitive() && element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] file = multipartFile(readBytes(exchange), boundary(contentType));
        String md5 = md5Hex(file);
        uploads.put(md5, file);
        JsonObject answer = new JsonObject();
        answer.addProperty("md5", md5);
        sendJson(exchange, 201, answer);
    }

    private void ask(HttpExchange exchange) throws IOException {
        JsonArray data = formData(exchange);
        List<String> md5s = new ArrayList<>();
        JsonArray results = new JsonArray();
        for (JsonElement element : data) {
            String md5 = element.getAsString();
            md5s.add(md5);
            if (!entries.containsKey(md5.toUpperCase(Locale.ROOT))) {
                results.add(md5);
            }
        }
        askRequests.add(List.copyOf(md5s));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("msgid", "ask-" + askCount.incrementAndGet());
        answer.add("results", results);
        sendJson(exchange, 200, answer);
    }

    private void logEvent(HttpExchange exchange) throws IOException {
        for (JsonElement event : formData(exchange)) {
            logEvents.add(event.toString());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        sendJson(exchange, 200, answer);
    }

    /** The "data" field of a url-encoded form body, parsed as a JSON array. */
    private static JsonArray formData(HttpExchange exchange) throws IOException {
        for (String pair : readBody(exchange).split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (name.equals("data") && eq >= 0) {
                String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                return JsonParser.parseString(value).getAsJsonArray();
            }
        }
        throw new IllegalArgumentException("no data field");
    }

    private static String boundary(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String p = param.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                    String boundary = p.substring("boundary=".length());
                    if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
                        boundary = boundary.substring(1, boundary.length() - 1);
                    }
                    return boundary;
                }
            }
        }
        throw new IllegalArgumentException("no multipart boundary");
    }

    /** The content of the part named "file" of a multipart/form-data body. */
    private static byte[] multipartFile(byte[] body, String boundary) {
        // A CRLF in front lets the first delimiter be found like the later ones.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int after = pos + delimiter.length;
            if (after + 1 < data.length && data[after] == '-' && data[after + 1] == '-') {
                break; // closing delimiter
            }
            int headersStart = after + 2; // past the CRLF that ends the delimiter line
            int headersEnd = indexOf(data, headerEnd, headersStart);
            int next = indexOf(data, delimiter, headersStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8)
                    .toLowerCase(Locale.ROOT);
            if (headers.matches("(?s).*content-disposition:[^\r\n]*;\\s*name=\"file\".*")) {
                int contentStart = headersEnd + headerEnd.length;
                byte[] content = new byte[next - contentStart];
                System.arraycopy(data, contentStart, content, 0, content.length);
                return content;
            }
            pos = next;
        }
        throw new IllegalArgumentException("no file part");
    }

    /** Index of needle in haystack at or after from, or -1. */
    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        for (int i = from; i <= haystack.length - needle.length; i++) {
            int j = 0;
            while (j < needle.length && haystack[i + j] == needle[j]) {
                j++;
            }
            if (j == needle.length) {
                return i;
            }
        }
        return -1;
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] readBytes(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(readBytes(exchange), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
