// Front door of the replacements for the outside servers the app calls: the exchange's GraphQL API, the config file
// host, the market-cap API with its icon and 7-day graph hosts, the market map service and the avatar service.
// One HTTPS listener on the loopback address that stubs/hosts gives every name, port 443, dispatches on the Host header.
// It reads HTTP/1.1 itself: com.sun.net.httpserver answers 400 to the market map's request target, whose query
// holds raw '{' '}' characters that java.net.URI rejects.
package com.vellevex.replacements;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public final class Replacements {
    private static final String GUARD = "replacements.started";
    private static final ExchangeServer EXCHANGE = new ExchangeServer();
    private static final ConfigServer CONFIG = new ConfigServer();
    private static final MarketCapServer CAPS = new MarketCapServer();
    private static final MarketMapServer MAP = new MarketMapServer(CAPS);
    private static final AvatarServer AVATAR = new AvatarServer();
    private static final Map<String, Handler> HOSTS = Map.of(
            "api2.orionx.com", EXCHANGE, "config.example", CONFIG,
            "pro-api.coinmarketcap.com", CAPS::listings, "s2.coinmarketcap.com", CAPS::icon,
            "s3.coinmarketcap.com", CAPS::sparkline, "coin360.com", MAP,
            "www.gravatar.com", AVATAR, "gravatar.com", AVATAR);
    private static final Map<String, AtomicInteger> COUNTS = new ConcurrentHashMap<>();
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean loaded;
    private static SSLServerSocket listener;

    private Replacements() {}

    /** Starts the listener once per JVM (the guard lives in the system properties) after seeding all state. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(GUARD) != null) return;
            if (!loaded) reset();
            try {
                listen(Integer.getInteger("replacements.port", 443));
            } catch (Exception e) {
                throw new IllegalStateException("replacements did not start: " + e, e);
            }
            System.setProperty(GUARD, listener.getInetAddress().getHostAddress() + ":" + listener.getLocalPort());
        }
    }

    /** Reseeds every server from the data files, drops a config override and clears the request log. */
    public static synchronized void reset() {
        EXCHANGE.load(Json.object(readData("exchange.json")));
        CAPS.load(Json.object(readData("coins.json")));
        MAP.clear();
        CONFIG.override = null;
        COUNTS.clear();
        LOG.clear();
        loaded = true;
    }

    public static ExchangeServer exchange() {
        if (!loaded) reset();
        return EXCHANGE;
    }

    /** Non-null: the config host serves this text; null: it serves stubs/data/config.json again. */
    public static void serveConfig(String jsonOrNull) { CONFIG.override = jsonOrNull; }

    /** Requests that reached a host since the last reset (host name as in the URL, e.g. "coin360.com"). */
    public static int requestCount(String host) {
        AtomicInteger n = COUNTS.get(host.toLowerCase(Locale.ROOT));
        return n == null ? 0 : n.get();
    }

    /** "host METHOD target" of every request since the last reset, oldest first. */
    public static List<String> requests() {
        synchronized (LOG) { return new ArrayList<>(LOG); }
    }

    // ---- HTTP plumbing ----

    public interface Handler { Response handle(Request r) throws Exception; }

    public static final class Request {
        public final String method, host, path, query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String host, String target, Map<String, String> headers, byte[] body) {
            int q = target.indexOf('?');
            this.method = method; this.host = host; this.headers = headers; this.body = body;
            this.path = q < 0 ? target : target.substring(0, q);
            this.query = q < 0 ? "" : target.substring(q + 1);
        }

        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
        public String text() { return new String(body, StandardCharsets.UTF_8); }

        /** First value of a query parameter, URL-decoded (raw if it does not decode), or null. */
        public String param(String name) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                if (decode(k).equals(name)) return decode(v);
            }
            return null;
        }

        private static String decode(String s) {
            try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
        }
    }

    public static final class Response {
        final int code; final String type; final byte[] body;

        Response(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }

        /** A JSON answer: text is sent as it is, anything else is written with Json.write. */
        static Response json(int code, Object json) {
            String t = json instanceof String ? (String) json : Json.write(json);
            return new Response(code, "application/json; charset=utf-8", t.getBytes(StandardCharsets.UTF_8));
        }

        static Response notFound() { return json(404, "{\"error\":\"not found\"}"); }

        static Response png(BufferedImage img) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new Response(200, "image/png", out.toByteArray());
        }
    }

    /**
     * Draws s centred on (cx, cy) in the current font when it is at most maxWidth wide; returns whether it did
     * (false as well when the machine has no usable fonts).
     */
    static boolean text(Graphics2D g, String s, int cx, int cy, int maxWidth) {
        try {
            FontMetrics fm = g.getFontMetrics();
            if (fm.stringWidth(s) > maxWidth) return false;
            g.drawString(s, cx - fm.stringWidth(s) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
            return true;
        } catch (RuntimeException | Error e) {
            return false;
        }
    }

    static String readData(String name) {
        Path p = Path.of(System.getProperty("replacements.data", "stubs/data"), name);
        try { return Files.readString(p, StandardCharsets.UTF_8); } catch (IOException e) {
            throw new UncheckedIOException("replacement data file missing: " + p.toAbsolutePath(), e);
        }
    }

    private static void listen(int port) throws Exception {
        char[] pw = System.getProperty("replacements.password", "changeit").toCharArray();
        String store = System.getProperty("replacements.keystore", "target/tls/server.p12");
        // Robolectric puts Conscrypt first; SunJSSE's one-time server setup fails under it (ECFieldF2m), so that
        // setup runs here with Conscrypt taken out, and Conscrypt goes back to its old position afterwards.
        Provider[] all = Security.getProviders();
        int pos = -1;
        for (int i = 0; i < all.length; i++) if (all[i].getName().equals("Conscrypt")) pos = i;
        if (pos >= 0) Security.removeProvider("Conscrypt");
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            ctx.createSSLEngine();
            listener = (SSLServerSocket) ctx.getServerSocketFactory()
                    .createServerSocket(port, 64, InetAddress.getByName("api2.orionx.com"));
            // With Conscrypt first, SunJSSE would take its ephemeral (X25519) key pair generator from Conscrypt,
            // which refuses SunJSSE's parameters; RSA key exchange over TLS 1.2 needs no ephemeral key pair.
            listener.setEnabledProtocols(new String[] {"TLSv1.2"});
            listener.setEnabledCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384"});
        } finally {
            if (pos >= 0) Security.insertProviderAt(all[pos], pos + 1);
        }
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "replacements-worker");
            t.setDaemon(true);
            return t;
        });
        SSLServerSocket server = listener;
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    if (!server.isClosed()) e.printStackTrace();
                }
            }
            pool.shutdown();
        }, "replacements-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] first = line.split(" ");
            if (first.length < 3) { write(out, Response.json(400, "{\"error\":\"bad request line\"}"), false); return; }
            Map<String, String> h = new HashMap<>();
            for (String l = readLine(in); l != null && !l.isEmpty(); l = readLine(in)) {
                int c = l.indexOf(':');
                if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            String host = h.getOrDefault("host", "").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Request r = new Request(first[0], host, first[1], h, readBody(in, h));
            write(out, dispatch(r), "HEAD".equals(r.method));
        } catch (IOException e) {
            if (Boolean.getBoolean("replacements.debug")) e.printStackTrace(); // client went away or TLS failed
        }
    }

    private static Response dispatch(Request r) {
        COUNTS.computeIfAbsent(r.host, k -> new AtomicInteger()).incrementAndGet();
        LOG.add(r.host + " " + r.method + " " + r.path + (r.query.isEmpty() ? "" : "?" + r.query));
        Handler h = HOSTS.get(r.host);
        if (h == null) return Response.notFound();
        try {
            return h.handle(r);
        } catch (Exception e) {
            e.printStackTrace();
            return Response.json(500, Map.of("error", String.valueOf(e)));
        }
    }

    private static void write(OutputStream out, Response r, boolean head) throws IOException {
        String status = r.code == 200 ? "OK" : r.code == 404 ? "Not Found" : r.code == 401 ? "Unauthorized" : "Error";
        String head0 = "HTTP/1.1 " + r.code + " " + status + "\r\nContent-Type: " + r.type + "\r\nContent-Length: "
                + r.body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head0.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) out.write(r.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) return b.length() == 0 ? null : b.toString();
            if (b.length() > 65536) throw new IOException("line too long");
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    private static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) throw new IOException("chunked bodies are not read");
        return in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
    }
}
