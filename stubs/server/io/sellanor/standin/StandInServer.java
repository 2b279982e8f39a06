// Stand-in for every outside server the app calls, for the tests and the start command: one HTTPS
// server (JDK only) that answers by Host header and path from a data directory and the request.
// The build's hosts file maps the app's host names to 127.0.0.1 and its certificate (keystore from
// -Dstandin.keystore, password changeit) names them all. Data directory:
//   subscriptions/<token> (+ <token>.userinfo: subscription-userinfo header)  sub.*/<token>
//   drive/<id>            Drive files (config JSON, update manifest, APK)     drive.*/uc?id=<id>
//   country/<ip>          country code that api.myip.com gives for that caller
//   received/<host>/<path>/<time>-<n>   POST bodies (crash and region reports), stored here
//   refuse/<host> or refuse/all         a status to answer with instead (0: close the connection)
package io.sellanor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A single context at "/" sends every request to handle, which checks in a fixed order: refusal
 * files, then host rules, then path rules, then POST storage, else 404. Requests run on a cached
 * thread pool, so handlers can overlap, and seq is the only mutable state they share.
 */
public final class StandInServer {
    private final Path dir;
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Keeps stored POST names unique when two bodies arrive in the same millisecond, giving for
     * example <time>-1 and <time>-2.
     */
    private final AtomicInteger seq = new AtomicInteger();

    /**
     * Needs the standin.keystore property; without it Path.of(null) throws NullPointerException,
     * and the server is already listening when the constructor returns.
     */
    private StandInServer(Path dataDir, int port) throws Exception {
        dir = dataDir.toAbsolutePath().normalize();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("standin.keystore")))) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers are given, so no client certificate is asked for, and the default
        // random source is used.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which port() reads back; 50 is the connection
        // backlog.
        server = HttpsServer.create(new InetSocketAddress(port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static StandInServer start(Path dataDir, int port) throws Exception { return new StandInServer(dataDir, port); }

    public int port() { return server.getAddress().getPort(); }

    /**
     * stop(0) closes without waiting for exchanges in progress, and shutdownNow then interrupts
     * the pool threads.
     */
    public void stop() { server.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        // The first argument is the data directory; the optional second is the port, 443 by
        // default.
        System.out.println("stand-in server on port " + start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443).port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Drops a port suffix and lowercases, so "Sub.X:8443" becomes "sub.x"; a missing Host
            // header gives the text "null", which no host rule matches.
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            // A per-host refusal file wins over refuse/all, and both are read again on each
            // request, so a test can change them while the server runs.
            String refuse = read(dir.resolve("refuse/" + host));
            if (refuse == null) refuse = read(dir.resolve("refuse/all"));
            // Returning before any headers are sent lets finally close the exchange, so the client
            // gets no response; a non-numeric file throws NumberFormatException and becomes a 400.
            if (refuse != null && Integer.parseInt(refuse.trim()) == 0) return;
            if (refuse != null) reply(ex, Integer.parseInt(refuse.trim()), "refused\n", "text/plain");
            else if (host.startsWith("sub.")) file(ex, "subscriptions", path.substring(1));
            else if (host.startsWith("drive.")) file(ex, "drive", param(query, "id"));
            else if (host.equals("api.ipify.org")) reply(ex, 200, "json".equals(param(query, "format")) ? "{\"ip\":\"" + ip + "\"}" : ip, "text/plain");
            else if (host.equals("api.myip.com")) {
                // Without a country file for the caller's address the JSON holds only the ip
                // field.
                String cc = read(dir.resolve("country/" + ip));
                reply(ex, 200, "{\"ip\":\"" + ip + "\"" + (cc == null ? "" : ",\"cc\":\"" + cc.trim() + "\"") + "}", "application/json");
            } else if (host.equals("ifconfig.me") || path.equals("/mytunnelpassword")) reply(ex, 200, ip, "text/plain");
            else if (path.equals("/cdn-cgi/trace"))
                reply(ex, 200, "h=" + host + "\nip=" + ip + "\nts=" + System.currentTimeMillis() / 1000 + "\nhttp=http/1.1\n", "text/plain");
            else if (path.equals("/__down")) {
                // A missing bytes parameter makes parseLong throw, giving a 400. Length -1 means
                // no body; otherwise the loop writes full 64 KiB chunks and then the rest, so
                // 150000 bytes goes out as 65536, 65536 and 18928.
                long n = Long.parseLong(param(query, "bytes"));
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, n == 0 || ex.getRequestMethod().equals("HEAD") ? -1 : n);
                byte[] buf = new byte[65536];
                try (OutputStream out = ex.getResponseBody()) { for (long left = n; left > 0; left -= buf.length) out.write(buf, 0, (int) Math.min(left, buf.length)); }
            } else if (path.equals("/__up")) reply(ex, 200, ex.getRequestBody().transferTo(OutputStream.nullOutputStream()) + "\n", "text/plain");
            else if (path.endsWith("/generate_204") || host.equals("cp.cloudflare.com")) reply(ex, 204, (byte[]) null, null);
            else if (ex.getRequestMethod().equals("POST")) {
                // The target directory is received/<host><path>; after normalize, a path whose
                // ".." climbs out of received fails the check and becomes a 400 through the catch.
                Path to = dir.resolve("received").resolve(host + path).normalize();
                if (!to.startsWith(dir.resolve("received"))) throw new IllegalArgumentException(path);
                Files.createDirectories(to);
                to = to.resolve(System.currentTimeMillis() + "-" + seq.incrementAndGet());
                // Files.copy would fail on an existing file; the time plus seq suffix keeps the
                // name new.
                Files.copy(ex.getRequestBody(), to);
                reply(ex, 200, dir.relativize(to) + "\n", "text/plain");
            } else reply(ex, 404, "not found\n", "text/plain");
        } catch (RuntimeException e) {
            // Only runtime exceptions turn into a 400; an IOException goes on to the server.
            reply(ex, 400, e + "\n", "text/plain");
        } finally {
            // Runs on every branch, including the silent close for refusal status 0.
            ex.close();
        }
    }

    /**
     * With no name the path equals base and gets a 404, as does a name that normalizes outside the
     * area or a missing file. A sibling file ending in .userinfo adds the header.
     */
    private void file(HttpExchange ex, String area, String name) throws IOException {
        Path base = dir.resolve(area), f = name == null ? base : base.resolve(name).normalize();
        if (!f.startsWith(base) || f.equals(base) || !Files.isRegularFile(f)) { reply(ex, 404, "not found\n", "text/plain"); return; }
        String userinfo = read(Path.of(f + ".userinfo"));
        if (userinfo != null) ex.getResponseHeaders().set("subscription-userinfo", userinfo.trim());
        byte[] b = Files.readAllBytes(f);
        // The content type comes from the first bytes: '<' HTML, '{' or '[' JSON, "PK" (a zip
        // header, as in an APK) package archive, else text; an empty file counts as ' ' and is
        // served as text.
        char c = b.length == 0 ? ' ' : (char) b[0];
        reply(ex, 200, b, c == '<' ? "text/html" : c == '{' || c == '[' ? "application/json"
            : c == 'P' && b.length > 1 && b[1] == 'K' ? "application/vnd.android.package-archive" : "text/plain; charset=utf-8");
    }

    private static void reply(HttpExchange ex, int code, String body, String type) throws IOException {
        reply(ex, code, body == null ? null : body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void reply(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        // A null or empty body or a HEAD request sends length -1, meaning no body, so a 204
        // carries none.
        boolean none = body == null || body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, none ? -1 : body.length);
        if (!none) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /**
     * A null query becomes "null" and matches nothing; the first pair with the exact "key=" prefix
     * wins and its value is URL-decoded, otherwise null.
     */
    private static String param(String query, String key) {
        for (String pair : String.valueOf(query).split("&"))
            if (pair.startsWith(key + "=")) return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    /**
     * Gives null for a missing path or a directory, so an absent data file simply turns its rule
     * off.
     */
    private static String read(Path f) throws IOException { return Files.isRegularFile(f) ? Files.readString(f) : null; }
}
