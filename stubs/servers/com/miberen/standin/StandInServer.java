package com.miberen.standin;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the internet servers the app calls (tile servers, geocoding, feeds, ...), which
 * can't be reached here. It listens on 127.0.0.1 and is reached through the JVM's own settings:
 * it is the HTTP(S) proxy of the test JVM ({@link #useAsProxy()}), answering CONNECT tunnels
 * with TLS under certificates of its test CA. The CA's key pair is the test JVM's trust store
 * (javax.net.ssl.trustStore, made by the pom), so the JVM's default trust managers, and every
 * SSLContext built on them, trust it. It also answers plain requests made to it directly (a
 * layer URL pointing at it).
 * Requests go to the {@link Handler} registered for their host name; each stand-in service in
 * stubs/servers computes its answers from the request.
 */
public final class StandInServer implements AutoCloseable {

    /** One HTTP request as the stand-in received it. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String host, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String param(String name) {
            return query.get(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query.isEmpty() ? "" : "?" + query);
        }
    }

    /** An answer. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Computes the answer to a request for one host. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private final ServerSocket server;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, SSLContext> hostContexts = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final PrivateKey caKey;
    private final X509Certificate caCert;
    private volatile boolean running = true;

    public StandInServer() throws Exception {
        KeyStore trustStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType"));
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trustStore.load(in, pw);
        }
        caKey = (PrivateKey) trustStore.getKey("standin-ca", pw);
        caCert = (X509Certificate) trustStore.getCertificate("standin-ca");
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "stand-in-server");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The base URL for reaching the stand-in directly, e.g. for a layer's URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Registers the handler for a host name ("127.0.0.1" for direct requests). */
    public StandInServer route(String host, Handler handler) {
        handlers.put(host.toLowerCase(Locale.ROOT), handler);
        return this;
    }

    /** The requests received so far. */
    public List<Request> requests() {
        return requests;
    }

    /** Makes the stand-in the JVM's HTTP and HTTPS proxy. */
    public StandInServer useAsProxy() {
        String port = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        return this;
    }

    @Override
    public void close() throws IOException {
        running = false;
        for (String k : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(k);
        }
        server.close();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String tunnelHost = null;
            while (true) {
                String line = readLine(in);
                if (line == null || line.isEmpty()) return;
                String[] parts = line.split(" ");
                Map<String, String> headers = readHeaders(in);
                if ("CONNECT".equals(parts[0])) {
                    tunnelHost = parts[1].substring(0, parts[1].lastIndexOf(':'));
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    SSLSocket tls = (SSLSocket) contextFor(tunnelHost).getSocketFactory().createSocket(s, tunnelHost, s.getPort(), false);
                    tls.setUseClientMode(false);
                    tls.startHandshake();
                    in = new BufferedInputStream(tls.getInputStream());
                    out = tls.getOutputStream();
                    continue;
                }
                byte[] body = readBody(in, headers);
                Request req = parse(parts[0], parts[1], tunnelHost, headers, body);
                requests.add(req);
                Response resp = answer(req);
                write(out, resp, "HEAD".equals(req.method));
                if ("close".equalsIgnoreCase(headers.get("connection"))) return;
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private Response answer(Request req) {
        Handler h = handlers.get(req.host.toLowerCase(Locale.ROOT));
        if (h == null) return Response.text(404, "no stand-in for " + req.host);
        try {
            Response r = h.handle(req);
            return r != null ? r : Response.text(404, "not found: " + req.path);
        } catch (Exception e) {
            return Response.text(500, String.valueOf(e));
        }
    }

    private static Request parse(String method, String target, String tunnelHost, Map<String, String> headers, byte[] body) {
        String host = tunnelHost;
        String pathAndQuery = target;
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int start = target.indexOf("://") + 3;
            int slash = target.indexOf('/', start);
            String authority = slash < 0 ? target.substring(start) : target.substring(start, slash);
            pathAndQuery = slash < 0 ? "/" : target.substring(slash);
            host = authority.contains(":") ? authority.substring(0, authority.indexOf(':')) : authority;
        } else if (host == null) {
            String h = headers.getOrDefault("host", "127.0.0.1");
            host = h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
        }
        String path = pathAndQuery;
        Map<String, String> query = new LinkedHashMap<>();
        int q = pathAndQuery.indexOf('?');
        if (q >= 0) {
            path = pathAndQuery.substring(0, q);
            for (String kv : pathAndQuery.substring(q + 1).split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                String v = eq < 0 ? "" : kv.substring(eq + 1);
                query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return new Request(method, host, path, query, headers, body);
    }

    private static void write(OutputStream out, Response r, boolean head) throws IOException {
        String reason = r.status == 200 ? "OK" : "Status";
        String h = "HTTP/1.1 " + r.status + " " + reason + "\r\nContent-Type: " + r.contentType
                + "\r\nContent-Length: " + r.body.length + "\r\n\r\n";
        out.write(h.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) out.write(r.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
        }
        if (c == -1 && b.size() == 0) return null;
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> h = new LinkedHashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int c = line.indexOf(':');
            if (c > 0) h.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
        }
        return h;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        String len = headers.get("content-length");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (len != null) {
            int n = Integer.parseInt(len);
            byte[] buf = in.readNBytes(n);
            b.write(buf);
        } else if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                int n = Integer.parseInt(size.trim().split(";")[0], 16);
                if (n == 0) {
                    readLine(in);
                    break;
                }
                b.write(in.readNBytes(n));
                readLine(in);
            }
        }
        return b.toByteArray();
    }

    private SSLContext contextFor(String host) {
        return hostContexts.computeIfAbsent(host, h -> {
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(2048);
                KeyPair kp = gen.generateKeyPair();
                X509Certificate cert = certificate("CN=" + h, kp.getPublic(), "CN=Stand-in test CA", caKey, h);
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                char[] pw = "standin".toCharArray();
                ks.setKeyEntry("host", kp.getPrivate(), pw, new X509Certificate[]{cert, caCert});
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
                return ctx;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static X509Certificate certificate(String subject, java.security.PublicKey key, String issuer, PrivateKey signer,
                                               String dnsName) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now ^ subject.hashCode()).abs(), new Date(now - 86_400_000L), new Date(now + 86_400_000L * 365),
                new X500Name(subject), key);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, dnsName)));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }
}
