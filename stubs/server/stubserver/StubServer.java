/*
 * A stand-in server, on 127.0.0.1 only, for the SDK's config/verify API and the CM, CU and CT
 * operators' gateways, which cannot be had here. It plays one SIM (operator and number, given at
 * start), knows the apps of an apps.properties table and keeps every token it issues. JDK only.
 *
 *   java stubs/server/stubserver/StubServer.java <port> <CM|CU|CT> <number> <apps.properties>
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A loopback HTTP server that emulates the SDK's config and verify API and the CM, CU and CT login
 * gateways for a single SIM. Construction loads the two app tables, makes an RSA key pair and
 * starts the server. Every request goes through handle and route to one per-endpoint method.
 * Gateway endpoints authenticate the caller against a table row and record each token they hand
 * out in the shared issued map. Later calls look tokens up there: code exchanges through isCode
 * and the SDK's verify through ownedBy. Call start first and stop when done.
 */
public class StubServer {

    /**
     * Field names for the numVerify section, parallel to a six-column row: config copies row[i]
     * under NUM_VERIFY[i]. Rows therefore run CM id, CM secret, CU id, CU secret, CT id, CT
     * secret, which is what the CM, CU and CT offsets rely on.
     */
    private static final String[] NUM_VERIFY = {"cmccAppId", "cmccAppKey", "cuccId", "cuccSecret", "ctccAppKey", "ctccSecret"};
    /**
     * Same column order as NUM_VERIFY, under the field names of the signOnce section.
     */
    private static final String[] SIGN_ONCE = {"cmccAppid", "cmccAppkey", "cuccClientId", "cuccClientSecret", "ctccClientId", "ctccClientSecret"};
    // Index of each operator's id in a row; its secret follows it
    private static final int CM = 0, CU = 2, CT = 4;
    /**
     * Sixteen zero bytes: the IV for data keyed by an app's own secret (CU packsign and login
     * params).
     */
    private static final byte[] ZERO_IV = new byte[16];
    /**
     * Sixteen '0' characters, not zero bytes: the IV for data keyed by a client-chosen AES key.
     * Swapping it with ZERO_IV would garble the first block of every message.
     */
    private static final byte[] ASCII_ZERO_IV = "0000000000000000".getBytes(UTF_8);

    /** A token as issued. login: the end of a login flow, not a code to exchange. */
    private static final class Issued {
        /**
         * operator is the issuing endpoint's carrier. credential is the operator id from the app
         * row (app[idx]) it was issued to, which ownedBy and isCode later compare against.
         */
        final String operator, number, credential;
        final boolean login;

        Issued(String operator, String number, String credential, boolean login) {
            this.operator = operator;
            this.number = number;
            this.credential = credential;
            this.login = login;
        }
    }

    private final String operator, number;
    /**
     * Keyed by the property name before its last dot, the appKey. TreeMap makes find scan rows in
     * key order, so if two appKeys share an operator id, the lexicographically first one matches.
     */
    private final Map<String, String[]> numVerify = new TreeMap<>(), signOnce = new TreeMap<>();
    /**
     * Concurrent because handlers run on up to four pool threads. Entries are only ever added, so
     * tokens last as long as the server.
     */
    private final Map<String, Issued> issued = new ConcurrentHashMap<>();
    /**
     * Generated fresh on every start, so clients must take the CU key from publicKey() or main's
     * output each run.
     */
    private final KeyPair rsa;
    private final ExecutorService executor;
    private final HttpServer server;

    private StubServer(int port, String operator, String number, File apps) throws IOException {
        if (!Arrays.asList("CM", "CU", "CT").contains(operator)) {
            throw new IllegalArgumentException("operator must be CM, CU or CT: " + operator);
        }
        if (number == null || !number.matches("\\d{11}")) {
            throw new IllegalArgumentException("number must have 11 digits: " + number);
        }
        this.operator = operator;
        this.number = number;
        // The app table is read before the port is bound, so a bad file fails construction without
        // starting a server.
        loadApps(apps);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            rsa = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Daemon threads do not keep the JVM alive; main keeps it running by joining its own
        // thread.
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        // Bound to loopback only; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // One context for "/" sends every path to handle, and route does the dispatching.
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server for the given SIM; port 0 takes any free port. */
    public static StubServer start(int port, String operator, String number, File apps) throws IOException {
        return new StubServer(port, operator, number, apps);
    }

    public int port() {
        // Reads the bound address, so a server started on port 0 reports the port it actually got.
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The CU precheck key, Base64 X.509, for RequestHelper.setPublicKey. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
    }

    public void stop() {
        // Stops at once without waiting for open exchanges, then interrupts any handler threads
        // still running.
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: StubServer <port> <CM|CU|CT> <number> <apps.properties>");
            System.exit(2);
        }
        // The URL and Base64 public key go to stdout on two lines, flushed so a parent process can
        // read them. The join never returns, so the server runs until the process is killed.
        StubServer s = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println(s.url());
        System.out.println(s.publicKey());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- app table

    private void loadApps(File apps) throws IOException {
        // Each entry reads "<appKey>.<section> = six comma-separated fields". For example,
        // "demo.numVerify = a1, s1, , , c5, s6" gives numVerify["demo"] =
        // {"a1","s1","","","c5","s6"}.
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(apps.toPath())) {
            p.load(new InputStreamReader(in, UTF_8));
        }
        for (String name : p.stringPropertyNames()) {
            int dot = name.lastIndexOf('.');
            // The limit -1 keeps trailing empty fields, so a line ending in ",," still counts six
            // columns.
            String[] row = p.getProperty(name).split(",", -1);
            for (int i = 0; i < row.length; i++) {
                row[i] = row[i].trim();
            }
            String section = name.substring(dot + 1);
            Map<String, String[]> table = "numVerify".equals(section) ? numVerify : "signOnce".equals(section) ? signOnce : null;
            // dot is -1 for a name with no dot, and 0 for a name starting with one, which would
            // give an empty appKey. Both are rejected, as is any section other than numVerify or
            // signOnce.
            if (dot <= 0 || table == null || row.length != 6) {
                throw new IOException("bad entry in " + apps + ": " + name);
            }
            table.put(name.substring(0, dot), row);
        }
    }

    /** The row whose operator id (at idx) is id, with a secret; null if none. */
    private static String[] find(Map<String, String[]> table, int idx, String id) {
        // An empty secret column makes the row count as absent, so leaving a secret blank switches
        // that operator off for the app.
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (String[] row : table.values()) {
            if (id.equals(row[idx]) && !row[idx + 1].isEmpty()) {
                return row;
            }
        }
        return null;
    }

    /** The row of a body {appId, ts, sign = md5(appId + secret + ts)}, or null. */
    @SafeVarargs
    private static String[] signedApp(Map<String, String> body, int idx, Map<String, String[]>... tables) {
        String appId = body.get("appId"), ts = body.get("ts");
        for (Map<String, String[]> table : tables) {
            String[] row = find(table, idx, appId);
            // Tables are tried in the order given, and the first row whose id matches and whose
            // signature checks out wins. Example: appId "a1", secret "s1", ts "1700" needs sign =
            // md5("a1s11700") in lowercase hex. ts can be any non-empty string.
            if (row != null && ts != null && !ts.isEmpty() && md5(appId + row[idx + 1] + ts).equals(body.get("sign"))) {
                return row;
            }
        }
        return null;
    }

    /** Whether credential is one of appKey's operator ids. */
    private boolean ownedBy(String appKey, String credential) {
        // Either section may be missing for appKey (null row). Empty ids are skipped, so an empty
        // credential never counts as owned.
        for (String[] row : new String[][]{numVerify.get(appKey), signOnce.get(appKey)}) {
            for (int idx = CM; row != null && idx <= CT; idx += 2) {
                if (!row[idx].isEmpty() && row[idx].equals(credential)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String issue(String op, String credential, boolean login) {
        // 32 lowercase hex characters. The SIM's number is stored with it, so verify needs nothing
        // else to answer.
        String token = UUID.randomUUID().toString().replace("-", "");
        issued.put(token, new Issued(op, number, credential, login));
        return token;
    }

    /** Whether token is an exchangeable code issued for operator op to credential. */
    private boolean isCode(String token, String op, String credential) {
        Issued t = token == null ? null : issued.get(token);
        // Login tokens are excluded, so only a code from a prelogin or gateway step can be
        // exchanged, and only by the same carrier and the same operator id. A code is not removed
        // once used.
        return t != null && !t.login && t.operator.equals(op) && t.credential.equals(credential);
    }

    private boolean known(String appKey) {
        // An appKey counts as known when it has either section.
        return appKey != null && (numVerify.containsKey(appKey) || signOnce.containsKey(appKey));
    }

    // ---- routing

    private void handle(HttpExchange ex) throws IOException {
        // A null from route becomes a 404, and any exception becomes a 500 carrying the
        // exception's text. Either way the reply is JSON.
        Object answer;
        int status = 200;
        try {
            answer = route(ex);
            if (answer == null) {
                status = 404;
                answer = obj("code", 404, "msg", "not found: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            }
        } catch (Exception e) {
            status = 500;
            answer = obj("code", 500, "msg", String.valueOf(e));
        }
        // Sent with the exact length, so the client gets a fixed-length body rather than a chunked
        // one.
        byte[] bytes = json(answer).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        // The CU precheck is the only GET route. It is matched before any body is read, and every
        // other path must be POST.
        if ("/openapi/networkauth/precheck/qk".equals(path)) {
            return "GET".equals(ex.getRequestMethod()) ? cuPrecheck(ex) : null;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            return null;
        }
        Map<String, String> body;
        try (InputStream in = ex.getRequestBody()) {
            // A malformed string escape or unterminated string throws one of the caught types. The
            // body then becomes empty, and each endpoint gives its own denial instead of a 500.
            body = parseFlat(new String(in.readAllBytes(), UTF_8));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            body = new HashMap<>(); // unreadable: answered as missing credentials
        }
        switch (path) {
            case "/v2/config/android":
                return config(appKey(ex, body));
            case "/v1/verify":
                return verify(appKey(ex, body), body);
            case "/cu/login/prelogin":
                return cuLogin(body, false);
            case "/cu/login/auth":
                return cuLogin(body, true);
            case "/ct/auth/dispatch":
            case "/ct/auth/gateway":
            case "/ct/login/prelogin":
            case "/ct/login/token":
                return ct(path, body);
            case "/cm/token":
            case "/cm/prelogin":
            case "/cm/login":
                return cm(path, body);
            default:
                return null;
        }
    }

    // ---- the SDK's API

    /** The body's appKey, else the one in "Authorization: Basic base64(appKey:)". */
    private static String appKey(HttpExchange ex, Map<String, String> body) {
        // A non-empty appKey in the body wins; the header is used only when the body's is missing
        // or empty. Example: "Basic " + base64("demo:") yields "demo". Undecodable Base64 leaves
        // the body's value, which known() then rejects.
        String key = body.get("appKey"), auth = ex.getRequestHeaders().getFirst("Authorization");
        if ((key == null || key.isEmpty()) && auth != null && auth.startsWith("Basic ")) {
            try {
                key = new String(unbase64(auth.substring(6)), UTF_8).split(":", 2)[0];
            } catch (IllegalArgumentException ignored) {
            }
        }
        return key;
    }

    /**
     * content is a string, so config's JSON ends up escaped as a string inside the outer object.
     */
    private static Map<String, Object> api(int code, String content) {
        return obj("code", code, "content", content);
    }

    private Object config(String appKey) {
        if (!known(appKey)) {
            return api(3002, "appKey not found");
        }
        Map<String, Object> content = new LinkedHashMap<>();
        // A section appears only if appKey has a row in that table. Example: numVerify only gives
        // {"numVerify":{"cmccAppId":…,"type":1}}.
        section(content, "numVerify", NUM_VERIFY, numVerify.get(appKey));
        section(content, "signOnce", SIGN_ONCE, signOnce.get(appKey));
        return api(0, json(content));
    }

    /** Puts a present section as {field: value, ..., "type": 1}. */
    private static void section(Map<String, Object> content, String name, String[] fields, String[] row) {
        if (row != null) {
            Map<String, Object> section = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                section.put(fields[i], row[i]);
            }
            section.put("type", 1);
            content.put(name, section);
        }
    }

    private Object verify(String appKey, Map<String, String> body) {
        if (!known(appKey)) {
            return api(3002, "appKey not found");
        }
        Map<String, String> inner;
        try {
            // Sixteen hex characters 8–23 of md5(appKey), used as both the AES key and the IV.
            byte[] key = md5(appKey).substring(8, 24).getBytes(UTF_8);
            // A missing token field makes unbase64 fail too, so it falls into the same 1002 answer
            // as bad cipher text.
            inner = parseFlat(new String(aes(false, key, key, unbase64(body.get("token"))), UTF_8));
        } catch (Exception e) {
            return api(1002, "token invalid");
        }
        Issued t = inner.get("token") == null ? null : issued.get(inner.get("token"));
        // The token must have been issued here, to one of this appKey's operator ids, and under
        // the carrier the payload names. Both codes and login tokens pass.
        if (t == null || !ownedBy(appKey, t.credential) || !t.operator.equals(inner.get("carrier"))) {
            return api(1002, "token invalid");
        }
        // A plain string comparison with the SIM's 11-digit number.
        return t.number.equals(body.get("phone")) ? api(1000, "verify consistent") : api(1001, "verify not consistent");
    }

    // ---- CU

    private Object cuPrecheck(HttpExchange ex) {
        // Only values are URL-decoded, not keys. A part without '=' gives eq = -1, and substring
        // throws.
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            try {
                query.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), UTF_8));
            } catch (IndexOutOfBoundsException | IllegalArgumentException ignored) {
                // no "=" or a bad escape: left out
            }
        }
        Headers h = ex.getRequestHeaders();
        StringBuilder signed = new StringBuilder();
        // sign must be the MD5 of these seven header values concatenated in this order, with a
        // missing header counted as empty.
        for (String name : new String[]{"Authorization", "client_id", "client_type", "encrypt", "packname", "packsign", "version"}) {
            signed.append(header(h, name));
        }
        Map<String, Object> denied = obj("code", "2", "msg", "鉴权失败");
        String[] app = find(numVerify, CU, header(h, "client_id"));
        String unikey = query.get("unikey");
        // The app must have a CU id with a secret in numVerify. unikey must be exactly 32
        // lowercase hex characters, and sign must match.
        if (app == null || unikey == null || !unikey.matches("[0-9a-f]{32}") || !md5(signed.toString()).equals(h.getFirst("sign"))) {
            return denied;
        }
        byte[] aesKey;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            // The client's AES key comes RSA-wrapped in the key parameter under this run's public
            // key. A missing parameter throws and is denied.
            aesKey = cipher.doFinal(unbase64(query.get("key")));
            // packsign: md5 of the signing certificate under the app's secret; Authorization: device info under aesKey
            byte[] packsign = aes(false, app[CU + 1].substring(0, 16).getBytes(UTF_8), ZERO_IV, unbase64(header(h, "packsign")));
            // The plaintext is discarded. This only proves the header decrypts under aesKey, which
            // also checks that aesKey has a valid AES length.
            aes(false, aesKey, ASCII_ZERO_IV, unbase64(header(h, "Authorization")));
            if (packsign.length == 0) {
                return denied;
            }
        } catch (Exception e) {
            return denied;
        }
        // The carrier check comes after authentication, so only an authenticated caller learns
        // that the SIM belongs to another carrier.
        if (!"CU".equals(operator)) {
            return obj("code", "1", "msg", "非联通号码");
        }
        // Issued to the numVerify CU id, so verify accepts the code for the appKey that owns that
        // row.
        String data = json(obj("accessCode", issue("CU", app[CU], false), "operatorType", "CU"));
        // The JSON is URL-encoded first, then AES-encrypted under the client's key, then
        // Base64-encoded.
        return obj("code", "0", "msg", "成功", "data", base64(encrypt(aesKey, ASCII_ZERO_IV, URLEncoder.encode(data, UTF_8))));
    }

    private static String header(Headers h, String name) {
        String value = h.getFirst(name);
        return value == null ? "" : value;
    }

    /** /cu/login/prelogin and /cu/login/auth: {client_id, params = AesUtil.encrypt(inner JSON, secret[0:16])}. */
    private Object cuLogin(Map<String, String> body, boolean auth) {
        // Here code is a number, whereas cuPrecheck answers with strings.
        Map<String, Object> denied = obj("code", 2, "msg", "鉴权失败");
        String clientId = body.get("client_id");
        String[] app = find(signOnce, CU, clientId);
        if (app == null) {
            return denied;
        }
        Map<String, String> inner;
        try {
            byte[] secret = app[CU + 1].substring(0, 16).getBytes(UTF_8);
            // params is keyed by the app's secret with zero-byte IVs; the reply below uses the
            // client key and '0'-character IVs instead.
            inner = parseFlat(new String(aes(false, secret, ZERO_IV, unbase64(body.get("params"))), UTF_8));
        } catch (Exception e) {
            return denied;
        }
        String key = inner.get("key");
        // The client key must be exactly 16 UTF-8 bytes, an AES-128 key. ts only has to be
        // present.
        if (key == null || key.getBytes(UTF_8).length != 16 || inner.get("ts") == null) {
            return denied;
        }
        if (!"CU".equals(operator)) {
            return obj("code", 1, "msg", "非联通号码");
        }
        Map<String, Object> data;
        if (!auth) {
            data = obj("accessCode", issue("CU", clientId, false), "mobile", masked(number), "operatorType", "CU");
        } else if (isCode(inner.get("accessCode"), "CU", clientId)) {
            data = obj("access_token", issue("CU", clientId, true));
        } else {
            return denied;
        }
        // AesUtil.decrypt reads hex, IV ASCII "0" * 16
        return obj("code", 0, "msg", "成功", "data", hex(encrypt(key.getBytes(UTF_8), ASCII_ZERO_IV, json(data))));
    }

    // ---- CT

    private Object ct(String path, Map<String, String> body) {
        // Login paths authenticate against signOnce rows, and auth paths against numVerify rows.
        boolean login = path.startsWith("/ct/login/");
        String[] app = signedApp(body, CT, login ? signOnce : numVerify);
        if (app == null) {
            return obj("result", -10002, "msg", "鉴权失败");
        }
        // data for the number check: Base64 AES/CBC/PKCS5, key = IV = md5(secret)[8:24]
        byte[] key = md5(app[CT + 1]).substring(8, 24).getBytes(UTF_8);
        // Dispatch answers for any SIM and points to this server's own gateway path. The carrier
        // refusal only comes on the next call.
        if ("/ct/auth/dispatch".equals(path)) {
            String urls = json(obj("urls", List.of(url() + "/ct/auth/gateway")));
            return obj("result", 30002, "msg", "请求网关", "data", base64(encrypt(key, key, urls)));
        }
        if (!"CT".equals(operator)) {
            return obj("result", -10001, "msg", "非电信号码");
        }
        String appId = app[CT];
        switch (path) {
            case "/ct/auth/gateway":
                String data = json(obj("accessCode", issue("CT", appId, false), "operatorType", "CT"));
                return obj("result", 0, "msg", "成功", "data", base64(encrypt(key, key, data)));
            // Unlike the gateway, prelogin returns its data as a plain object, not encrypted.
            case "/ct/login/prelogin":
                return obj("result", 0, "msg", "成功", "data",
                        obj("accessCode", issue("CT", appId, false), "number", masked(number), "operatorType", "CT"));
            default: // /ct/login/token
                // The accessCode must be a CT code issued to this same signOnce appId, normally
                // one from /ct/login/prelogin.
                if (!isCode(body.get("accessCode"), "CT", appId)) {
                    return obj("result", -10002, "msg", "鉴权失败");
                }
                return obj("result", 0, "msg", "成功", "responseData", obj("accessToken", issue("CT", appId, true)));
        }
    }

    // ---- CM

    private Object cm(String path, Map<String, String> body) {
        // All three CM paths try numVerify rows first and then signOnce, so either section's CM id
        // can sign.
        String[] app = signedApp(body, CM, numVerify, signOnce);
        if (app == null) {
            return obj("resultCode", 103101, "resultDesc", "签名错误");
        }
        String traceId = UUID.randomUUID().toString().replace("-", "");
        if (!"CM".equals(operator)) {
            // The refusal code depends on the SIM's carrier: 105012 for CT and 105013 for CU.
            return obj("resultCode", "CT".equals(operator) ? 105012 : 105013, "resultDesc", "非移动号码", "traceId", traceId);
        }
        switch (path) {
            case "/cm/token":
                return obj("resultCode", 103000, "resultDesc", "成功", "token", issue("CM", app[CM], false),
                        "authType", "网关鉴权", "traceId", traceId);
            case "/cm/prelogin":
                // Prelogin only shows the masked number and issues nothing.
                return obj("resultCode", 103000, "resultDesc", "成功", "securityphone", masked(number));
            default: // /cm/login
                // The login token is issued directly, with no earlier code needed.
                return obj("resultCode", 103000, "resultDesc", "成功", "token", issue("CM", app[CM], true), "authType", "网关鉴权");
        }
    }

    // ---- crypto and encodings

    private static String masked(String number) {
        // Example: "12345678901" becomes "123****8901". The constructor guarantees 11 digits.
        return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    /** Lowercase hex MD5 of the UTF-8 text. */
    static String md5(String text) {
        try {
            // hex writes uppercase, so the result is lowercased; every sign check compares against
            // lowercase hex.
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))).toLowerCase();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/CBC/PKCS5Padding; a bad key or cipher text throws IllegalArgumentException. */
    private static byte[] aes(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key must be 16, 24 or 32 bytes and the IV 16 bytes. A wrong length or bad
            // padding ends up as IllegalArgumentException.
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] encrypt(byte[] key, byte[] iv, String text) {
        return aes(true, key, iv, text.getBytes(UTF_8));
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Base64 that may carry the SDK's spaces (a space after every 15 groups). */
    private static byte[] unbase64(String text) {
        // All whitespace is stripped before decoding, not only the SDK's spaces.
        return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    // ---- JSON

    private static Map<String, Object> obj(Object... keysAndValues) {
        // Arguments alternate key, value. Insertion order fixes the field order in the JSON, and a
        // repeated key keeps its last value.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Writes maps, collections, numbers, booleans and strings (escaped; non-ASCII kept as is). */
    static String json(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof Map || value instanceof Collection) {
            boolean map = value instanceof Map;
            StringJoiner out = new StringJoiner(",", map ? "{" : "[", map ? "}" : "]");
            for (Object item : map ? ((Map<?, ?>) value).entrySet() : (Collection<?>) value) {
                Map.Entry<?, ?> e = map ? (Map.Entry<?, ?>) item : null;
                // Keys are turned into strings and quoted, and values are written recursively.
                out.add(map ? json(String.valueOf(e.getKey())) + ":" + json(e.getValue()) : json(item));
            }
            return out.toString();
        }
        // Any other type is written as a quoted string of its toString.
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else {
                sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Reads a flat JSON object: string, number and literal values at top level (null ones are
     * left out). Throws IllegalArgumentException or IndexOutOfBoundsException on anything else.
     */
    static Map<String, String> parseFlat(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        // A one-element array used as a mutable cursor that every helper advances.
        int[] at = {0};
        take(text, at, "{");
        // An immediate '}' skips the loop. Otherwise a pretend ',' enters it. Examples: "{}" gives
        // an empty map, and {"a":1,"b":true} gives a="1", b="true".
        char next = peek(text, at) == '}' ? take(text, at, "}") : ',';
        while (next == ',') {
            String key = readString(text, at);
            take(text, at, ":");
            // A nested object or array starts with a character readLiteral refuses, so it throws.
            // Numbers and literals are kept as text.
            String value = peek(text, at) == '"' ? readString(text, at) : readLiteral(text, at);
            if (value != null) {
                map.put(key, value);
            }
            next = take(text, at, ",}");
        }
        // Only whitespace may follow the closing brace.
        if (peek(text, at) != 0) {
            throw new IllegalArgumentException("text after the object at " + at[0]);
        }
        return map;
    }

    private static char peek(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        // Returns 0 at the end of the text, which take treats as "nothing there".
        return at[0] < s.length() ? s.charAt(at[0]) : 0;
    }

    /** Consumes one of the expected characters and returns it. */
    private static char take(String s, int[] at, String expected) {
        char c = peek(s, at);
        if (c == 0 || expected.indexOf(c) < 0) {
            throw new IllegalArgumentException("expected one of " + expected + " at " + at[0]);
        }
        at[0]++;
        return c;
    }

    private static String readString(String s, int[] at) {
        take(s, at, "\"");
        StringBuilder sb = new StringBuilder();
        // Reads up to the first unescaped quote. Running off the end throws
        // StringIndexOutOfBoundsException, the IndexOutOfBoundsException the parser promises.
        for (char c = s.charAt(at[0]++); c != '"'; c = s.charAt(at[0]++)) {
            if (c == '\\') {
                c = s.charAt(at[0]++);
                if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                } else if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
                    at[0] += 4;
                } // else " \ / stand for themselves
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String readLiteral(String s, int[] at) {
        int start = at[0];
        // Any run of letters, digits, '+', '-' and '.' is taken as the value as written. Only
        // "null" is treated specially, and it drops the key.
        while (at[0] < s.length() && (Character.isLetterOrDigit(s.charAt(at[0])) || "+-.".indexOf(s.charAt(at[0])) >= 0)) {
            at[0]++;
        }
        if (start == at[0]) {
            throw new IllegalArgumentException("expected a string, number or literal at " + start);
        }
        String value = s.substring(start, at[0]);
        return "null".equals(value) ? null : value;
    }
}
