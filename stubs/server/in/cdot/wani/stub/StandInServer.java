// Stand-in for the WANI app provider's server (/app/provider: OTP, profiles, AP registry) and for
// a PDOA hotspot's captive portal (/pdoa: WANI app token check), over HTTPS on localhost only.
package in.cdot.wani.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * HTTP/1.1 is spoken directly over an SSLServerSocket rather than through HttpsServer, because the
 * JDK's HttpsServer rejects the raw '|' that the app puts in the captive portal query.
 */
@SuppressWarnings({"unchecked", "fallthrough"})
public class StandInServer {
    public static final String DEFAULT_PROVIDER_ID = "3f6c1d2e-8a4b-4c5d-9e7f-0a1b2c3d4e5f";
    static final String BASE = "/app/provider";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final String[] OPTIONAL = {"loc", "openTime", "freeMinutes", "avgSpeedMbps", "paymentModes"};
    static final String[] PROFILE = {"phnnumber", "username", "passwd", "emailid", "macid", "macid1", "macid2", "paymentmode"};

    private final String providerId;
    private final SSLServerSocket socket;
    private final ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final PrivateKey providerKey;
    private final List<Map<String, Object>> pdoas; // guarded by this
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> profiles = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> bodies = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean failRegistry;

    record Reply(int code, String type, String body) {}

    private StandInServer(int port, String providerId) throws Exception {
        this.providerId = providerId;
        Path dir = Path.of(System.getProperty("stub.dir", "stubs/server"));
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("localhost.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        String pem = Files.readString(dir.resolve("appProvider.key"));
        pem = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27, pem.indexOf("-----END"));
        providerKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        socket = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        String registry = Files.readString(dir.resolve("registry.json")).replace("{port}", String.valueOf(port()));
        pdoas = (List<Map<String, Object>>) ((Map<String, Object>) Json.parse(registry)).get("Pdoas");
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    try {
                        pool.execute(() -> serve(client));
                    } catch (RuntimeException e) { // stopping: pool no longer takes work
                        client.close();
                    }
                } catch (IOException e) {
                    // closed by stop(), or one failed accept
                }
            }
        }, "stand-in-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StandInServer start(int port, String providerId) {
        try {
            return new StandInServer(port, providerId);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start: " + e, e);
        }
    }

    public int port() { return socket.getLocalPort(); }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        pool.shutdownNow();
    }

    /** The last OTP made for this number, or null. */
    public String lastOtp(String number) { return otps.get(number); }

    /** The last JSON body POSTed to this path ("/app/provider/verifyOtp" or "/verifyOtp"), or null. */
    public Map<String, Object> lastBody(String path) {
        return bodies.get(path.startsWith(BASE) ? path : BASE + path);
    }

    public void setFailRegistry(boolean fail) { failRegistry = fail; }

    public synchronized void modifyAp(String macid, String newSsid, boolean dropOptionalAttributes) {
        Map<String, Object> ap = ap(macid);
        if (newSsid != null) ap.put("ssid", newSsid);
        if (dropOptionalAttributes) for (String k : OPTIONAL) ap.remove(k);
        ap.put("changed", LocalDateTime.now().toString());
    }

    public synchronized void deactivateAp(String macid) {
        Map<String, Object> ap = ap(macid);
        ap.put("status", "INACTIVE");
        ap.put("changed", LocalDateTime.now().toString());
    }

    public synchronized void removeAp(String macid) { ap(macid).put("removed", LocalDateTime.now().toString()); }

    private Map<String, Object> ap(String macid) {
        for (Map<String, Object> p : pdoas) {
            for (Map<String, Object> ap : (List<Map<String, Object>>) p.get("APs")) {
                if (macid.equalsIgnoreCase((String) ap.get("macid"))) return ap;
            }
        }
        throw new IllegalArgumentException("no AP " + macid);
    }

    // ---- HTTP ----

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] request = line(in).split(" ");
            int length = 0;
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                String name = h.substring(0, Math.max(colon, 0)).trim(), value = h.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
                if (name.equalsIgnoreCase("Expect") && value.equalsIgnoreCase("100-continue")) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
                    out.flush();
                }
            }
            String body = new String(in.readNBytes(length), UTF_8);
            String target = request[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
            Reply r;
            try {
                r = route(request[0], path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path, query, body);
            } catch (Exception e) {
                r = json(400, stat("bad request: " + e.getMessage()));
            }
            byte[] b = r.body.getBytes(UTF_8);
            String reason = switch (r.code) {
                case 200 -> "OK"; case 400 -> "Bad Request"; case 404 -> "Not Found"; case 409 -> "Conflict";
                default -> "Internal Server Error";
            };
            out.write(("HTTP/1.1 " + r.code + " " + reason + "\r\nContent-Type: " + r.type + "\r\nContent-Length: "
                    + b.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            out.write(b);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // broken or garbled connection: drop it
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0 || b.size() > 65536) throw new EOFException();
            if (c != '\r') b.write(c);
        }
        return b.toString(ISO_8859_1);
    }

    private static Reply json(int code, Object body) { return new Reply(code, "application/json; charset=utf-8", Json.write(body)); }

    private static Reply html(String title, String text) {
        return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    }

    private static Map<String, Object> stat(String stat) { return map("stat", stat); }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static String param(String query, String name) {
        for (String kv : query.split("&")) {
            if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), UTF_8);
        }
        return null;
    }

    private Reply route(String method, String path, String query, String body) throws Exception {
        if (path.startsWith("/pdoa/") && path.endsWith("/authreqpost")) return authRequest(query);
        if (path.equals("/pdoa/portal")) {
            String user = Objects.toString(param(query, "user"), "guest").replace("&", "&amp;").replace("<", "&lt;");
            return html("Hotspot portal", "Welcome, " + user + ". Choose a plan to get online.");
        }
        String op = path.startsWith(BASE) ? path.substring(BASE.length()) : "";
        if (method.equals("GET")) {
            switch (op) {
                case "/help.html":
                    return html("WANI app help", "Register with your phone number and the OTP sent to it, then pick a "
                            + "PM-WANI hotspot from the list; the app signs you in to the hotspot's captive portal.");
                case "/ap": return registry(null);
                case "/ap/delta": return registry(query);
                default: return json(404, stat("not found"));
            }
        }
        if (!method.equals("POST") || op.isEmpty()) return json(404, stat("not found"));
        Map<String, Object> in = (Map<String, Object>) Json.parse(body);
        bodies.put(path, in);
        Object number = in.get("phnnumber");
        if (number == null) return json(400, stat("phnnumber missing"));
        String phone = number.toString();
        switch (op) {
            case "/requestOtp": {
                String otp = String.format("%06d", random.nextInt(1_000_000));
                otps.put(phone, otp);
                System.out.println("SMS to " + phone + ": " + otp);
                Map<String, Object> r = stat("otp sent");
                r.put("registereduser", profiles.containsKey(phone) ? "1" : "0");
                return json(200, r);
            }
            case "/verifyOtp":
                return json(200, stat(Objects.equals(otps.get(phone), Objects.toString(in.get("otp"))) ? "otp verified" : "otp incorrect"));
            case "/updateuserProfile":
                if (!profiles.containsKey(phone)) return json(200, stat("userprofile not found"));
                // fall through: an update stores the same fields as a new profile
            case "/userProfile": {
                Map<String, Object> p = new LinkedHashMap<>();
                for (String k : PROFILE) if (in.containsKey(k)) p.put(k, in.get(k));
                profiles.put(phone, p);
                return json(200, stat("userprofile saved into database"));
            }
            case "/getregisteredProfile": {
                Map<String, Object> p = profiles.get(phone);
                if (p == null) return json(200, stat("userprofile not found"));
                Map<String, Object> r = stat("userprofile found");
                r.putAll(p);
                return json(200, r);
            }
            default:
                return json(404, stat("not found"));
        }
    }

    // ---- AP registry ----

    private synchronized Reply registry(String query) {
        if (failRegistry) return json(500, stat("registry unavailable"));
        Map<String, Object> r = new LinkedHashMap<>();
        if (query == null) {
            List<Object> all = select(ap -> !ap.containsKey("removed"));
            r.put("count", count(all));
            r.put("Pdoas", all);
        } else {
            LocalDateTime t;
            try {
                t = LocalDateTime.parse(param(query, "after"));
            } catch (RuntimeException e) {
                return json(400, stat("missing or malformed 'after'"));
            }
            List<Object> added = select(ap -> !ap.containsKey("removed") && after(ap, "added", t));
            List<Object> modified = select(ap -> !ap.containsKey("removed") && !after(ap, "added", t) && after(ap, "changed", t));
            List<Object> deleted = new ArrayList<>();
            for (Map<String, Object> p : pdoas) {
                for (Map<String, Object> ap : (List<Map<String, Object>>) p.get("APs")) {
                    if (!after(ap, "added", t) && after(ap, "removed", t)) deleted.add(ap.get("macid"));
                }
            }
            r.put("newCount", count(added));
            r.put("modifiedCount", count(modified));
            r.put("deletedCount", deleted.size());
            r.put("new", map("Pdoas", added));
            r.put("modified", map("Pdoas", modified));
            r.put("deleted", deleted);
        }
        LocalDateTime now = LocalDateTime.now();
        r.put("lastUpdate", TIME.format(now));
        r.put("nextUpdate", TIME.format(now.plusHours(1)));
        return json(200, r);
    }

    private static boolean after(Map<String, Object> ap, String key, LocalDateTime t) {
        Object v = ap.get(key);
        return v != null && LocalDateTime.parse((String) v).isAfter(t);
    }

    /** PDOAs with the APs that pass the test, without the bookkeeping times; PDOAs left empty are omitted. */
    private List<Object> select(Predicate<Map<String, Object>> test) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : pdoas) {
            List<Object> aps = new ArrayList<>();
            for (Map<String, Object> ap : (List<Map<String, Object>>) p.get("APs")) {
                if (!test.test(ap)) continue;
                Map<String, Object> copy = new LinkedHashMap<>(ap);
                copy.keySet().removeAll(List.of("added", "changed", "removed"));
                aps.add(copy);
            }
            if (aps.isEmpty()) continue;
            Map<String, Object> pdoa = map("id", p.get("id"));
            pdoa.put("name", p.get("name"));
            pdoa.put("count", aps.size());
            pdoa.put("APs", aps);
            out.add(pdoa);
        }
        return out;
    }

    private static int count(List<Object> pdoas) {
        int n = 0;
        for (Object p : pdoas) n += (Integer) ((Map<String, Object>) p).get("count");
        return n;
    }

    // ---- captive portal ----

    /** Checks "waniapptoken=<providerId>|<URL-encoded Base64 of RSA blocks>" against the stored profiles. */
    private Reply authRequest(String query) {
        String raw = null;
        for (String kv : query.split("&")) if (kv.startsWith("waniapptoken=")) raw = kv.substring(13);
        if (raw == null) return json(400, map("message", "waniapptoken missing"));
        int bar = raw.indexOf('|'), skip = 1;
        if (bar < 0) { bar = raw.toUpperCase().indexOf("%7C"); skip = 3; }
        if (bar < 0) return json(400, map("message", "waniapptoken has no provider ID"));
        Map<String, Object> token;
        try {
            String text = URLDecoder.decode(raw.substring(bar + skip), UTF_8).replace(' ', '+');
            token = (Map<String, Object>) Json.parse(decrypt(Base64.getDecoder().decode(text)));
        } catch (Exception e) {
            return json(400, map("message", "Malformed WANI app token"));
        }
        if (!providerId.equals(URLDecoder.decode(raw.substring(0, bar), UTF_8))) {
            return json(409, map("message", "Unknown app provider"));
        }
        Object user = token.get("username");
        boolean known = user != null && profiles.values().stream()
                .anyMatch(p -> user.equals(p.get("username")) && Objects.equals(p.get("passwd"), token.get("password")));
        if (!known) return json(409, map("message", "Invalid user credentials"));
        return json(200, map("paymentUrl", "https://localhost:" + port() + "/pdoa/portal?user=" + URLEncoder.encode(user.toString(), UTF_8)));
    }

    private String decrypt(byte[] data) throws Exception {
        int block = ((RSAKey) providerKey).getModulus().bitLength() / 8;
        if (data.length == 0 || data.length % block != 0) throw new IllegalArgumentException("bad token length");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, providerKey);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += block) plain.write(cipher.doFinal(data, off, block));
        return plain.toString(UTF_8);
    }

    /** Args: [port, default 8443] [app provider ID, default DEFAULT_PROVIDER_ID]. Runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        String id = args.length > 1 ? args[1] : DEFAULT_PROVIDER_ID;
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, id);
        System.out.println("Stand-in server on https://localhost:" + s.port() + " (app provider ID " + id + ")");
        Thread.currentThread().join();
    }
}
