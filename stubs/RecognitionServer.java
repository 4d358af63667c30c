/*
 * Stand-in for the recognition server, which cannot be had on these machines. It serves POSTs on
 * /voice of localhost at the port given (config.xml's url names localhost:18080), checks each
 * request's signature against the app id and key it was started with, keeps each Request-Id's
 * frames and answers the JSON that AudioDataUploader reads, with a text computed from the audio
 * received: the seconds of Speex frames (one length byte, then the frame's 20 ms) it holds.
 *
 * Run: java stubs/RecognitionServer.java <port> <appid> <secretKey>
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RecognitionServer {
    private final HttpServer server;
    private final String appid;
    private final String secretKey;
    private final Map<String, TreeMap<Integer, byte[]>> frames = new HashMap<>();
    /** Every Cost-Stat header received, in order. */
    public final List<String> costStats = Collections.synchronizedList(new ArrayList<>());
    /** Every Property header received, URL-decoded, in order. */
    public final List<String> properties = Collections.synchronizedList(new ArrayList<>());

    public RecognitionServer(int port, String appid, String secretKey) throws IOException {
        this.appid = appid;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/voice", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new RecognitionServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("recognition server stand-in on localhost:" + args[0]);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Headers h = ex.getRequestHeaders();
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "");
            return;
        }
        if (!authorized(ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(), h)) {
            reply(ex, 401, "");
            return;
        }
        if (null != h.getFirst("Cost-Stat")) {
            costStats.add(h.getFirst("Cost-Stat"));
        }
        if (null != h.getFirst("Property")) {
            properties.add(URLDecoder.decode(h.getFirst("Property"), StandardCharsets.UTF_8));
        }
        int seq = Integer.parseInt(h.getFirst("Sequence"));
        double seconds;
        synchronized (frames) {
            TreeMap<Integer, byte[]> session = frames.computeIfAbsent(h.getFirst("Request-Id"), k -> new TreeMap<>());
            session.put(Math.abs(seq), body);
            seconds = speexFrames(session) * 0.02;
        }
        String content = seconds > 0
                ? String.format(Locale.ROOT, "{\"txt\":\"%.2f seconds\",\"score\":1.0}", seconds) : "";
        reply(ex, 200, "{\"result\":{\"err_no\":0,\"idx\":" + seq + ",\"content\":[" + content + "]}}");
    }

    /** Counts the whole Speex frames in the session's frames 1, 2, ... as far as they run unbroken. */
    private static int speexFrames(TreeMap<Integer, byte[]> session) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 1; session.containsKey(i); i++) {
            all.writeBytes(session.get(i));
        }
        byte[] b = all.toByteArray();
        int count = 0;
        for (int pos = 0; pos < b.length && pos + 1 + (b[pos] & 0xff) <= b.length; pos += 1 + (b[pos] & 0xff)) {
            count++;
        }
        return count;
    }

    /**
     * auth is "360STOR_" + appid + ":" + signature. Applicators 0 and 1 sign with HMAC-SHA1 over
     * the method, md5, content type, time and the path with its other parameters in reverse order;
     * applicator 2 with the MD5 of "appid=...&appkey=...".
     */
    private boolean authorized(String path, String query, Headers h) {
        Map<String, String> auth = new HashMap<>();
        List<String> rest = new ArrayList<>();
        for (String p : (null == query ? "" : query).split("&")) {
            String name = p.contains("=") ? p.substring(0, p.indexOf('=')) : p;
            if (Arrays.asList("time", "md5", "auth").contains(name)) {
                auth.put(name, p.substring(name.length() + 1));
            } else if (!p.isEmpty()) {
                rest.add(p);
            }
        }
        String prefix = "360STOR_" + appid + ":";
        String given = auth.get("auth");
        if (null == given || !given.startsWith(prefix)) {
            return false;
        }
        try {
            String expected;
            if ("2".equals(h.getFirst("Applicator"))) {
                byte[] md5 = MessageDigest.getInstance("MD5")
                        .digest(("appid=" + appid + "&appkey=" + secretKey).getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : md5) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                expected = hex.toString();
            } else {
                rest.sort(Collections.reverseOrder());
                String signed = "POST\n" + auth.get("md5") + "\n" + h.getFirst("Content-Type") + "\n"
                        + auth.get("time") + "\n" + path + (rest.isEmpty() ? "" : "?" + String.join("&", rest));
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                expected = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
            }
            return given.substring(prefix.length()).equals(expected);
        } catch (Exception e) {
            return false;
        }
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
