/*
 * Stand-in for the web on this machine (run as `java stubs/Web.java KEYSTORE.p12`, by stubs/up).
 * 127.0.0.1:18080, plain HTTP, is where the stand-in nodes redirect every connection: GET
 * /generate_204 answers 204, GET /sub.txt answers the subscription (base64 of stubs/sub.txt, the
 * way public sources publish share links; /sub.txt?slow after 2.5 s, as a slow mirror), any
 * other path a short page naming the Host header and path it got. 127.0.0.1:443, HTTPS with the
 * throwaway certificate, plays the IP-lookup services that stubs/hosts points at it:
 * api.ip.sb/geoip and ipwho.is/ answer the caller's address with the country code and city that
 * stubs/geo.txt lists for it (none when it is not listed); /stand-in/outage?on=true on either name
 * makes that service answer 503 until ?on=false.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Web {
    static final java.util.Set<String> DOWN = java.util.concurrent.ConcurrentHashMap.newKeySet();
    static final Path STUBS = Path.of(System.getProperty("user.dir"), "stubs");

    public static void main(String[] a) throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 64);
        web.createContext("/", Web::web);
        web.start();

        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(a[0])) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer ip = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        ip.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ip.createContext("/", Web::ipLookup);
        ip.start();
    }

    static void web(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath();
        if (path.equals("/generate_204")) { x.sendResponseHeaders(204, -1); x.close(); return; }
        if (path.equals("/sub.txt")) {
            if ("slow".equals(x.getRequestURI().getQuery())) {
                try { Thread.sleep(2500); } catch (InterruptedException e) { throw new java.io.IOException(e); }
            }
            send(x, 200, Base64.getEncoder().encodeToString(Files.readAllBytes(STUBS.resolve("sub.txt"))));
            return;
        }
        send(x, 200, "<html><body>web stand-in: host " + x.getRequestHeaders().getFirst("Host")
                + " path " + path + "</body></html>\n");
    }

    /** Each service in its own field names; an unknown path is a 404 as on the real ones. */
    static void ipLookup(HttpExchange x) throws java.io.IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = x.getRequestURI().getPath(), addr = x.getRemoteAddress().getAddress().getHostAddress();
        String cc = null, city = null;
        for (String line : Files.readAllLines(STUBS.resolve("geo.txt"))) {
            String[] f = line.trim().split("\\s+", 3);
            if (f.length == 3 && f[0].equals(addr)) { cc = f[1]; city = f[2]; }
        }
        if (path.equals("/stand-in/outage")) {   // GET ?on=true|false: this name plays an outage or not
            boolean on = "on=true".equals(x.getRequestURI().getQuery());
            if (on) DOWN.add(host); else DOWN.remove(host);
            send(x, 200, "outage " + host + " " + on);
            return;
        }
        if (DOWN.contains(host)) { send(x, 503, "{\"error\":\"service unavailable\"}"); return; }
        String geo = cc == null ? "" : ",\"country_code\":\"" + cc + "\",\"city\":\"" + city + "\"";
        if (host.equals("api.ip.sb") && path.equals("/geoip")) send(x, 200, "{\"ip\":\"" + addr + "\"" + geo + "}");
        else if (host.equals("ipwho.is") && path.equals("/")) send(x, 200, "{\"ip\":\"" + addr + "\",\"success\":true" + geo + "}");
        else send(x, 404, "{\"error\":\"not found\"}");
    }

    static void send(HttpExchange x, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
