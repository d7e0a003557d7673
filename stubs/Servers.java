/*
 * Stand-in servers for the three services the app calls and that can't be had here: the live
 * stream (stream.example), the now-playing feed (www.radio-station.example) and the Nora chat
 * (chat-service.example). One HTTPS server on 127.0.0.1:443 serves them all, with a certificate for
 * the three names that keytool makes at each start in stubs/run (the app's JVM trusts
 * stubs/run/trust.p12 and resolves the names through stubs/hosts). Answers are computed from the
 * request, the clock, stubs/playlist and stubs/songs. Run from the project folder:
 * java stubs/Servers.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {
    static final Path RUN = Path.of("stubs", "run");
    static final String PASSWORD = "pilafi", ORIGIN = "https://chat-service.example";
    /** A cookie may send this many new messages in RATE_WINDOW_MS; more get 403 blocked. */
    static final int RATE_LIMIT = 5;
    static final long RATE_WINDOW_MS = 60_000, START = System.currentTimeMillis();
    static final SecureRandom RANDOM = new SecureRandom();
    static final Map<String, Session> SESSIONS = new HashMap<>();
    static List<String[]> playlist, songs;

    /** One request to Nora as stored under its cookie. */
    static class Turn { String id, text, thread, state, song, answer; long at; }
    static class Session {
        final List<Turn> history = new ArrayList<>();
        final Map<String, List<String[]>> versions = new HashMap<>();
        final ArrayDeque<Long> sent = new ArrayDeque<>();
    }

    public static void main(String[] args) throws Exception {
        playlist = table("playlist"); songs = table("songs");
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys().getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", Servers::handle);
        server.start();
        System.out.println("Stub servers ready on https://127.0.0.1:443 for stream.example, www.radio-station.example, chat-service.example");
    }

    static List<String[]> table(String name) throws IOException {
        return Files.readAllLines(Path.of("stubs", name)).stream().filter(l -> !l.isBlank() && !l.startsWith("#"))
                .map(l -> l.split("\\|", -1)).collect(Collectors.toList());
    }

    /** Makes a new key and certificate for the three names and a trust store that holds it. */
    static KeyManagerFactory keys() throws Exception {
        Files.createDirectories(RUN);
        Path server = RUN.resolve("server.p12"), cert = RUN.resolve("server.cer"), trust = RUN.resolve("trust.p12");
        for (Path p : List.of(server, cert, trust)) Files.deleteIfExists(p);
        keytool("-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=stream.example", "-ext", "SAN=dns:stream.example,dns:www.radio-station.example,dns:chat-service.example",
                "-keystore", server.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "stubs", "-keystore", server.toString(), "-storepass", PASSWORD, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "stubs", "-file", cert.toString(),
                "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(server.toFile())) { store.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        return factory;
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    static void handle(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String route = x.getRequestMethod() + " " + host + x.getRequestURI().getPath();
        try {
            switch (route) {
                case "GET stream.example/live/stream.mp3": stream(x); break;
                case "GET www.radio-station.example/brano.json": send(x, 200, feed(System.currentTimeMillis())); break;
                case "GET chat-service.example/nora/panel": panel(x); break;
                case "POST chat-service.example/nora/chat": chat(x); break;
                case "POST chat-service.example/nora/status": status(x); break;
                default: send(x, 404, "{\"error\":\"not found\"}");
            }
        } catch (IOException gone) {
            // The client went away.
        } finally { x.close(); }
    }

    static void send(HttpExchange x, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    /** 128 kbit/s of silent MPEG-1 Layer III frames, without end, until the client goes. */
    static void stream(HttpExchange x) throws IOException {
        x.getResponseHeaders().set("Content-Type", "audio/mpeg");
        x.sendResponseHeaders(200, 0);
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
        OutputStream out = x.getResponseBody();
        // 38.28 frames a second at 44.1 kHz: ten frames every 261 ms.
        for (long next = System.nanoTime(); ; next += 261_000_000L) {
            for (int i = 0; i < 10; i++) out.write(frame);
            out.flush();
            long wait = (next + 261_000_000L - System.nanoTime()) / 1_000_000L;
            if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException e) { return; }
        }
    }

    /** The playlist entry on air at now, the playlist looping from the server's start. */
    static String feed(long now) {
        long total = 0;
        for (String[] row : playlist) total += Long.parseLong(row[0]) * 1000;
        long at = (now - START) % total;
        for (String[] row : playlist) {
            long length = Long.parseLong(row[0]) * 1000;
            if (at < length) {
                return "{\"brano\":" + quote(row[2]) + ",\"duration_s\":" + row[0]
                        + (row[1].isEmpty() ? "" : ",\"jingle_id\":" + quote(row[1]))
                        + ",\"timing\":\"estimated_playout\",\"started_at\":" + (now - at) + ",\"observed_at\":" + now + "}";
            }
            at -= length;
        }
        throw new IllegalStateException("empty playlist");
    }

    /** The session of the request's nora_web cookie, or null when it has none that is known. */
    static Session session(HttpExchange x) {
        String cookie = String.valueOf(x.getRequestHeaders().getFirst("Cookie"));
        Matcher m = Pattern.compile("nora_web=([a-f0-9]{64})").matcher(cookie);
        return m.find() ? SESSIONS.get(m.group(1)) : null;
    }

    static void panel(HttpExchange x) throws IOException {
        synchronized (SESSIONS) {
            Session s = session(x);
            if (s == null) {
                byte[] id = new byte[32]; RANDOM.nextBytes(id);
                StringBuilder hex = new StringBuilder();
                for (byte b : id) hex.append(String.format("%02x", b));
                SESSIONS.put(hex.toString(), s = new Session());
                x.getResponseHeaders().add("Set-Cookie", "nora_web=" + hex + "; Path=/nora; Secure; HttpOnly");
            }
            send(x, 200, "{\"history\":[" + s.history.stream().map(Servers::item).collect(Collectors.joining(",")) + "]}");
        }
    }

    static String item(Turn t) { return "{\"id\":" + quote(t.id) + ",\"text\":" + quote(t.text) + ",\"answer\":" + t.answer + "}"; }

    static void chat(HttpExchange x) throws IOException {
        if (!ORIGIN.equals(x.getRequestHeaders().getFirst("Origin"))) { send(x, 403, "{\"error\":\"origin\"}"); return; }
        Map<String, String> in = fields(x);
        String id = in.getOrDefault("id", ""), thread = in.getOrDefault("thread", "main"), text = in.getOrDefault("text", "").trim();
        boolean sq = "sq".equals(in.get("lang"));
        if (id.isEmpty() || text.isEmpty()) { send(x, 400, "{\"error\":\"id and text are needed\"}"); return; }
        synchronized (SESSIONS) {
            Session s = session(x);
            if (s == null) { send(x, 401, "{\"error\":\"session\"}"); return; }
            for (Turn t : s.history) if (t.id.equals(id)) { send(x, 200, t.answer); return; }
            long now = System.currentTimeMillis();
            while (!s.sent.isEmpty() && now - s.sent.peekFirst() > RATE_WINDOW_MS) s.sent.removeFirst();
            if (s.sent.size() >= RATE_LIMIT) { send(x, 403, "{\"state\":\"blocked\"}"); return; }
            s.sent.addLast(now);
            Turn t = new Turn(); t.id = id; t.text = text; t.thread = thread; t.at = now;
            List<String[]> found = new ArrayList<>();
            List<String[]> offered = s.versions.get(thread);
            if (offered != null && text.matches("\\d+")) {
                int n = Integer.parseInt(text);
                found = n >= 1 && n <= offered.size() ? offered.subList(n - 1, n) : offered;
            } else {
                for (String[] song : songs) if (matches(text, song)) found.add(song);
            }
            String options = "[]";
            if (found.size() > 1) {
                t.state = "versions";
                s.versions.put(thread, found);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < found.size(); i++) list.add("[" + (i + 1) + "," + quote(name(found.get(i))) + "]");
                options = "[" + String.join(",", list) + "]";
            } else {
                s.versions.remove(thread);
                t.state = found.isEmpty() ? "in_ricerca" : "ready";
                t.song = found.isEmpty() ? text : name(found.get(0));
            }
            String reply = "versions".equals(t.state)
                    ? (sq ? "Gjeta " + found.size() + " versione. Cilin do?" : "Ho trovato " + found.size() + " versioni. Quale vuoi?")
                    : "ready".equals(t.state)
                    ? (sq ? "Shumë mirë! «" + t.song + "» është në radhë." : "Perfetto! «" + t.song + "» è in coda.")
                    : (sq ? "Nuk e gjej «" + text + "» në arkiv: po e kërkojmë." : "Non trovo «" + text + "» in archivio: la cerchiamo.");
            t.answer = "{\"reply\":" + quote(reply) + ",\"state\":\"" + t.state + "\",\"thread\":" + quote(thread) + ",\"options\":" + options + "}";
            s.history.add(t);
            send(x, 200, t.answer);
        }
    }

    /** Where a request stands: a queued song goes on air four minutes after it was asked for. */
    static void status(HttpExchange x) throws IOException {
        Map<String, String> in = fields(x);
        boolean sq = "sq".equals(in.get("lang"));
        synchronized (SESSIONS) {
            Session s = session(x);
            Turn t = null;
            if (s != null) for (Turn each : s.history) if (each.id.equals(in.get("id"))) t = each;
            if (t == null || t.song == null) { send(x, 404, "{\"error\":\"unknown request\"}"); return; }
            long minutes = 4 - (System.currentTimeMillis() - t.at) / 60_000;
            String reply = "in_ricerca".equals(t.state)
                    ? (sq ? "Ende po kërkojmë «" + t.song + "»." : "Stiamo ancora cercando «" + t.song + "».")
                    : minutes > 0
                    ? (sq ? "«" + t.song + "» në radhë: në transmetim për rreth " + minutes + " min." : "«" + t.song + "» in coda: in onda tra circa " + minutes + " min.")
                    : (sq ? "«" + t.song + "» u transmetua." : "«" + t.song + "» è già andata in onda.");
            send(x, 200, "{\"reply\":" + quote(reply) + "}");
        }
    }

    static String name(String[] song) { return song[0] + " — " + song[1]; }

    /** A song matches when the text names its title, or its artist, or a part of either. */
    static boolean matches(String text, String[] song) {
        String asked = plain(text), title = plain(song[0]), artist = plain(song[1]);
        return asked.length() >= 3 && (asked.contains(title) || asked.contains(artist) || title.contains(asked) || artist.contains(asked));
    }

    static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** The string fields of a flat JSON object body. */
    static Map<String, String> fields(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> out = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(body);
        while (m.find()) {
            StringBuilder value = new StringBuilder();
            String raw = m.group(2);
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c != '\\') { value.append(c); continue; }
                char e = raw.charAt(++i);
                if (e == 'u') { value.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; }
                else value.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            out.put(m.group(1), value.toString());
        }
        return out;
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
