// Stands in for the content platform (the app's JSON/XML content service) for tests and the start command.
// Serves <data>/authenticate/<authcode>.json, <data>/interfaces/<name>.json|.xml (JSON arrays filtered by
// search= and id=), plain files under <data>, and stores POSTed uploads (JPEG photos) in the uploads folder.
// System properties: platform.port (443), platform.keystore (PKCS12, password/alias "platform"),
// platform.data (stubs/platform/data), platform.uploads (a temp dir). Uses only the JDK.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PlatformServer {
    private static final AtomicInteger UPLOADS = new AtomicInteger();
    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        String[] types = {"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "html", "text/html; charset=utf-8",
                "pdf", "application/pdf", "json", "application/json; charset=utf-8", "xml", "text/xml; charset=utf-8",
                "css", "text/css", "js", "application/javascript"};
        for (int i = 0; i < types.length; i += 2) TYPES.put(types[i], types[i + 1]);
    }
    private static HttpsServer server;
    private static File uploadsDir, dataDir;

    /** Starts the platform when a JUnit 4 run starts (register as a RunListener). */
    public static class StartBeforeTests extends RunListener {
        @Override
        public void testRunStarted(Description description) {
            start();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            String keystore = System.getProperty("platform.keystore");
            if (keystore == null) throw new IllegalStateException("system property platform.keystore is not set");
            char[] password = "platform".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) { ks.load(in, password); }
            // SunJSSE explicitly and initialised now: Robolectric later puts Conscrypt first. Its handshakes still
            // look up key exchange algorithms by name; Conscrypt's XDH (x25519) fails there, its EC works.
            if (System.getProperty("jdk.tls.namedGroups") == null) System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            ssl.createSSLEngine();
            dataDir = new File(System.getProperty("platform.data", "stubs/platform/data")).getCanonicalFile();
            uploadsDir();
            int port = Integer.parseInt(System.getProperty("platform.port", "443"));
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(PlatformServer::daemon));
            s.createContext("/", PlatformServer::handle);
            // Started from a daemon thread so the server's dispatcher thread is a daemon too.
            Thread starter = daemon(s::start);
            starter.start();
            starter.join();
            server = s;
            System.out.println("platform: listening on https://127.0.0.1:" + port + " data=" + dataDir);
        } catch (Exception e) {
            throw new IllegalStateException("platform: cannot start", e);
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "platform");
        t.setDaemon(true);
        return t;
    }

    /** The folder where uploads are stored. */
    public static synchronized File uploadsDir() {
        if (uploadsDir != null) return uploadsDir;
        try {
            String dir = System.getProperty("platform.uploads");
            uploadsDir = dir != null ? new File(dir) : Files.createTempDirectory("platform-uploads").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        uploadsDir.mkdirs();
        return uploadsDir;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String line = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (query != null ? "?" + query : "");
        int code;
        try {
            code = respond(ex, params(query));
        } catch (Exception e) {
            e.printStackTrace();
            code = send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("platform: " + line + " -> " + code);
        ex.close();
    }

    private static int respond(HttpExchange ex, Map<String, String> p) throws IOException {
        String method = ex.getRequestMethod();
        if (method.equals("POST")) return upload(ex);
        if (!method.equals("GET") && !method.equals("HEAD")) return send(ex, 405, "text/plain", null);
        String name = p.get("interface");
        if (name == null) return serveFile(ex, new File(dataDir, ex.getRequestURI().getPath()));
        String code = p.get("authcode");
        if (name.equals("authenticate")) return serveFile(ex, safeName(code) ? new File(dataDir, "authenticate/" + code + ".json") : null);
        if (!safeName(name)) return serveFile(ex, null);
        File json = new File(dataDir, "interfaces/" + name + ".json");
        if (!json.isFile()) return serveFile(ex, new File(dataDir, "interfaces/" + name + ".xml"));
        String text = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
        String q = p.getOrDefault("search", "").toLowerCase(Locale.ROOT), id = p.getOrDefault("id", "");
        List<String> objects = q.isEmpty() && id.isEmpty() ? null : splitArray(text);
        if (objects != null) { // keep the entries matching search (name/subtitle, ignoring case) and id
            StringBuilder out = new StringBuilder("[");
            for (String o : objects) {
                if ((q.isEmpty() || contains(field(o, "name"), q) || contains(field(o, "subtitle"), q))
                        && (id.isEmpty() || id.equals(field(o, "id")))) out.append(out.length() > 1 ? "," : "").append(o);
            }
            text = out.append("]").toString();
        }
        return send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean contains(String value, String lowerQuery) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(lowerQuery);
    }

    private static boolean safeName(String name) {
        return name != null && !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    private static int serveFile(HttpExchange ex, File file) throws IOException {
        if (file == null) return send(ex, 404, "text/plain", null);
        File f = file.getCanonicalFile();
        if (!f.getPath().startsWith(dataDir.getPath() + File.separator) || !f.isFile()) return send(ex, 404, "text/plain", null);
        String n = f.getName().toLowerCase(Locale.ROOT), ext = n.substring(n.lastIndexOf('.') + 1);
        return send(ex, 200, TYPES.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(f.toPath()));
    }

    private static int upload(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, n);
        File f;
        synchronized (PlatformServer.class) {
            do f = new File(uploadsDir(), "upload-" + UPLOADS.incrementAndGet() + ".jpg"); while (f.exists());
            Files.write(f.toPath(), filePart(body.toByteArray(), ex.getRequestHeaders().getFirst("Content-Type")));
        }
        String answer = "[{\"status\":\"ok\",\"file\":\"" + f.getName() + "\"}]";
        return send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes of the first multipart part that has a filename, else the whole body. */
    private static byte[] filePart(byte[] body, String contentType) {
        int b = contentType == null ? -1 : contentType.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (b < 0 || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) return body;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        String s = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
        for (int pos = s.indexOf(delim); pos >= 0 && !s.startsWith("--", pos + delim.length()); ) {
            int headers = pos + delim.length(), end = s.indexOf("\r\n\r\n", headers);
            int next = end < 0 ? -1 : s.indexOf("\r\n" + delim, end + 4);
            if (next < 0) break;
            if (s.substring(headers, end).toLowerCase(Locale.ROOT).contains("filename=")) return Arrays.copyOfRange(body, end + 4, next);
            pos = next + 2;
        }
        return body;
    }

    private static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (body == null) body = (code == 404 ? "not found" : "status " + code).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
        return code;
    }

    /** Query parameters, URL-decoded (UTF-8); for repeated names the first non-empty value wins. */
    private static Map<String, String> params(String rawQuery) {
        Map<String, String> p = new HashMap<>();
        if (rawQuery == null) return p;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!p.containsKey(k) || p.get(k).isEmpty()) p.put(k, v);
        }
        return p;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; } // malformed: keep raw
    }

    // Minimal JSON reading: a top-level array of flat objects.
    /** The verbatim texts of the top-level objects of a JSON array, or null if the text is no array. */
    static List<String> splitArray(String text) {
        String t = text.trim();
        if (!t.startsWith("[")) return null;
        List<String> objects = new ArrayList<>();
        int depth = 0, start = -1;
        boolean inString = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (inString) { if (c == '\\') i++; else if (c == '"') inString = false; }
            else if (c == '"') inString = true;
            else if (c == '{' || c == '[') {
                if (depth++ == 1 && c == '{') start = i;
            } else if (c == '}' || c == ']') {
                if (--depth == 1 && c == '}' && start >= 0) objects.add(t.substring(start, i + 1));
            }
        }
        return objects;
    }

    /** The value of a top-level field of an object text: strings decoded, other values as literal text; null if absent. */
    static String field(String o, String key) {
        int[] pos = {o.indexOf('{') + 1};
        while (pos[0] > 0 && skipSpace(o, pos) < o.length() && o.charAt(pos[0]) == '"') {
            String k = readString(o, pos);
            skipSpace(o, pos);
            pos[0]++; // ':'
            if (skipSpace(o, pos) >= o.length()) return null;
            String value;
            if (o.charAt(pos[0]) == '"') {
                value = readString(o, pos);
            } else { // number, true/false/null (or, to be lenient, a nested value)
                int start = pos[0], depth = 0;
                for (boolean str = false; pos[0] < o.length(); pos[0]++) {
                    char d = o.charAt(pos[0]);
                    if (str) { if (d == '\\') pos[0]++; else if (d == '"') str = false; }
                    else if (d == '"') str = true;
                    else if (d == '{' || d == '[') depth++;
                    else if (depth > 0 && (d == '}' || d == ']')) depth--;
                    else if (depth == 0 && (d == ',' || d == '}')) break;
                }
                value = o.substring(start, pos[0]).trim();
            }
            if (k.equals(key)) return value.equals("null") ? null : value;
            if (skipSpace(o, pos) >= o.length() || o.charAt(pos[0]) != ',') return null;
            pos[0]++;
        }
        return null;
    }

    private static int skipSpace(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
        return pos[0];
    }

    /** Reads the JSON string starting at pos (on the opening quote), decoding escapes. */
    private static String readString(String s, int[] pos) {
        StringBuilder out = new StringBuilder();
        int i = pos[0] + 1;
        for (char c; i < s.length() && (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') { out.append(c); continue; }
            char e = s.charAt(i++);
            if (e == 'u') {
                out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                i += 4;
            } else {
                int k = "nrtbf".indexOf(e);
                out.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : e); // else \" \\ \/
            }
        }
        pos[0] = i;
        return out.toString();
    }
}
