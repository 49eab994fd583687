// Stand-in for the app's back end (feeds.example, mirror/edge.feeds.example, backend.example and the
// image/media hosts; the real one is not served here): an HTTPS (443) and HTTP (80) server on the
// JDK's com.sun.net.httpserver, bound to 127.0.0.1, keeping its state in memory while it runs.
// The app keeps its host names; its JVM maps them to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts
// and trusts target/standin-trust.jks (made by build/keystore.sh).
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStandIn {

    // Beside the trust store that the JVM is given (build/keystore.sh makes both).
    static final String KEYSTORE = new java.io.File(System.getProperty("javax.net.ssl.trustStore",
            "target/standin-trust.jks")).getParent() + "/standin-keystore.jks";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static HttpsServer https;
    private static HttpServer http;
    private static ExecutorService pool;

    private BackendStandIn() {
    }

    /** Key of the JVM-wide stop action: test class loaders (Robolectric) may each load this class. */
    private static final String RUNNING = "standin.BackendStandIn.stop";
    /** Key of the JVM-wide look-up of the push registration ids the devices sent (see regIdOf). */
    private static final String REG_IDS = "standin.BackendStandIn.regIds";
    /** Key of the JVM-wide look-up of the messages reported as abuse (see reported). */
    private static final String REPORTED = "standin.BackendStandIn.reported";

    /** Starts both servers with fresh state read from the data files; does nothing if already started in this JVM. */
    public static synchronized void start() {
        if (https != null || System.getProperties().get(RUNNING) != null) {
            return;
        }
        try {
            Api api = new Api(readData("catalog.json"), readData("users.json"));
            final Content content = new Content(api);
            com.sun.net.httpserver.HttpHandler handler = new com.sun.net.httpserver.HttpHandler() {
                @Override
                public void handle(HttpExchange ex) {
                    dispatch(ex, content);
                }
            };
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                ks.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            });
            InetAddress lo = InetAddress.getLoopbackAddress();
            https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
            https.setExecutor(pool);
            http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            http.createContext("/", handler);
            http.setExecutor(pool);
            https.start();
            http.start();
            System.getProperties().put(RUNNING, (Runnable) BackendStandIn::stop);
            System.getProperties().put(REG_IDS, (java.util.function.Function<String, String>) api::regId);
            System.getProperties().put(REPORTED, (java.util.function.Supplier<java.util.List<String>>) api::reported);
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("back-end stand-in did not start (" + KEYSTORE
                    + " is made by build/keystore.sh; ports 80/443 need root)", e);
        }
    }

    public static synchronized void stop() {
        Object other = System.getProperties().get(RUNNING);
        if (https == null && other instanceof Runnable) {
            ((Runnable) other).run(); // started through another class loader
            return;
        }
        System.getProperties().remove(RUNNING);
        System.getProperties().remove(REG_IDS);
        System.getProperties().remove(REPORTED);
        if (https != null) {
            https.stop(0);
        }
        if (http != null) {
            http.stop(0);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
        https = null;
        http = null;
        pool = null;
    }

    /** The push registration id that the device of an e-mail address last sent with a request, or null. */
    @SuppressWarnings("unchecked")
    public static String regIdOf(String email) {
        Object lookup = System.getProperties().get(REG_IDS);
        return lookup == null ? null : ((java.util.function.Function<String, String>) lookup).apply(email);
    }

    /** The ids of the messages reported as abuse so far (empty when the stand-in is not running). */
    @SuppressWarnings("unchecked")
    public static java.util.List<String> reported() {
        Object lookup = System.getProperties().get(REPORTED);
        return lookup == null ? new java.util.ArrayList<String>()
                : ((java.util.function.Supplier<java.util.List<String>>) lookup).get();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("back-end stand-in listening on 127.0.0.1:443 (https) and :80 (http)");
        Thread.currentThread().join();
    }

    /** Data files: stubs/standin/data/ from the project root, else the class path (standin/data/). */
    static Reader readData(String name) throws IOException {
        File f = new File("stubs/standin/data/" + name);
        InputStream in = f.exists() ? new FileInputStream(f) : BackendStandIn.class.getResourceAsStream("data/" + name);
        if (in == null) {
            throw new IOException("missing data file " + name);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    private static void dispatch(HttpExchange ex, Content content) {
        try {
            // "//feedcomments//get_media/ID" would parse as an authority: take the raw request target
            java.net.URI uri = ex.getRequestURI();
            String raw = uri.isAbsolute() ? uri.getRawPath() : uri.getRawSchemeSpecificPart().replaceAll("\\?.*", "");
            String path = URLDecoder.decode(raw, "UTF-8").replaceAll("/{2,}", "/");
            if (!content.serve(ex, path)) {
                send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** JSON with every non-ASCII character escaped: the app decodes replies with the platform charset. */
    static void sendJson(HttpExchange ex, Object reply) throws IOException {
        String s = GSON.toJson(reply);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x80) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        send(ex, 200, "application/json; charset=UTF-8", sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** One uploaded file part. */
    static final class Part {
        final String filename;
        final String type;
        final byte[] data;

        Part(String filename, String type, byte[] data) {
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    /** The fields of a request: query string, url-encoded form (Apache HttpClient) or multipart (OkHttp). */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();

        String get(String key) {
            String v = p.get(key);
            return (v == null || v.isEmpty()) ? null : v;
        }

        static Req parse(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.form(ex.getRequestURI().getRawQuery());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            InputStream in = ex.getRequestBody();
            for (int n; (n = in.read(buf)) > 0; ) {
                bos.write(buf, 0, n);
            }
            byte[] body = bos.toByteArray();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (m.find()) {
                    r.multipart(body, m.group(1));
                }
            } else {
                r.form(new String(body, StandardCharsets.ISO_8859_1));
            }
            return r;
        }

        private void form(String s) throws IOException {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }

        private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
        private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
        private static final Pattern CTYPE = Pattern.compile("(?im)^content-type:\\s*(\\S+)");

        private void multipart(byte[] b, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(b, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) {
                    break;
                }
                start += 2;
                int next = indexOf(b, delim, start);
                int head = indexOf(b, blank, start);
                if (next < 0 || head < 0 || head > next) {
                    break;
                }
                String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
                Matcher name = NAME.matcher(headers);
                Matcher file = FILENAME.matcher(headers);
                Matcher ctype = CTYPE.matcher(headers);
                if (name.find()) {
                    if (file.find()) {
                        files.put(name.group(1), new Part(file.group(1), ctype.find() ? ctype.group(1) : null, data));
                    } else {
                        p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] b, byte[] sub, int from) {
            outer:
            for (int i = from; i <= b.length - sub.length; i++) {
                for (int j = 0; j < sub.length; j++) {
                    if (b[i + j] != sub[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
