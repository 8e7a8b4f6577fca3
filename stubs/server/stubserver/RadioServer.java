// The app's server, replaced for this machine: serves init, device registration, play-failure
// reports, listening hits and the station streams from the files in stubs/server/data, on
// 127.0.0.1 only. It speaks plain HTTP/1.1 on a socket, one request per connection, because
// ICY clients look for the lower-case "icy-metaint" header, which com.sun.net.httpserver can't send.
// Run: java -cp <classes>:<gson> stubserver.RadioServer [port] [dataDir]
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class RadioServer {

    static final int SAMPLE_RATE = 22050;
    static final int META_INT = 16000;
    static final int TITLE_SECONDS = 20;

    private final ServerSocket socket;
    private final ExecutorService executor;
    private final Path dataDir;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean stopped;

    public static RadioServer start(int port) throws IOException {
        return start(port, Paths.get("stubs/server/data"));
    }

    /** dataDir holds init.json (the init data, "{base}" standing for this server) and titles.json. */
    public static RadioServer start(int port, Path dataDir) throws IOException {
        return new RadioServer(port, dataDir);
    }

    public static void main(String[] args) throws Exception {
        RadioServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("Serving on " + server.baseUrl());
        Thread.currentThread().join();
    }

    private RadioServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "RadioServer");
            t.setDaemon(true);
            return t;
        });
        executor.execute(() -> {
            while (!stopped) {
                try {
                    Socket client = socket.accept();
                    executor.execute(() -> serve(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        stopped = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
            String method = request[0];
            URI uri = URI.create(request[1]);
            String path = uri.getPath();
            received.add(method + " " + uri + (body.isEmpty() ? "" : " " + body));
            try {
                if (path.equals("/init")) {
                    init(out, query(uri));
                } else if (method.equals("POST") && (path.equals("/register") || path.equals("/fail") || path.equals("/hits"))) {
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    boolean valid = json.has("device") && (!path.equals("/hits") || json.get("hits").isJsonArray());
                    reply(out, valid ? 200 : 400, "application/json", "{}");
                } else if (path.startsWith("/stream/")) {
                    stream(out, Integer.parseInt(path.substring("/stream/".length())), "1".equals(headers.get("icy-metadata")));
                } else if (path.equals("/app") || path.equals("/meta")) {
                    reply(out, 200, "text/html; charset=utf-8", "<html><body>" + path + " " + uri.getQuery() + "</body></html>");
                } else {
                    reply(out, 404, "text/plain", "not found");
                }
            } catch (RuntimeException | IOException e) {
                // a bad request or a missing data file; when the client went away this fails too
                reply(out, e instanceof IOException ? 500 : 400, "text/plain", String.valueOf(e));
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    /** Answers {"seq":s,"data":"<init JSON>"}, or {"seq":s,"unchanged":true} when the app has s. */
    private void init(OutputStream out, Map<String, String> query) throws IOException {
        String text = initText();
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        String seq = Long.toHexString(crc.getValue());
        JsonObject answer = new JsonObject();
        answer.addProperty("seq", seq);
        if (seq.equals(query.get("seq"))) {
            answer.addProperty("unchanged", true);
        } else {
            answer.addProperty("data", text);
        }
        reply(out, 200, "application/json; charset=utf-8", answer.toString());
    }

    /** A looping WAV tone; with icy a StreamTitle block follows every META_INT bytes. */
    private void stream(OutputStream out, int id, boolean icy) throws IOException {
        String name = null;
        for (JsonElement s : JsonParser.parseString(initText()).getAsJsonObject().getAsJsonArray("stations")) {
            if (s.getAsJsonObject().get("id").getAsInt() == id) name = s.getAsJsonObject().get("name").getAsString();
        }
        if (name == null) {
            reply(out, 404, "text/plain", "no such station");
            return;
        }
        String[] titles = new Gson().fromJson(Files.readString(dataDir.resolve("titles.json")), String[].class);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nConnection: close\r\n"
                + (icy ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.UTF_8));

        byte[] tone = tone(220 + 55 * (id % 8));
        long audioBytes = 0, start = System.currentTimeMillis();
        int sinceMeta = 0;
        String lastTitle = null;
        byte[] pending = wavHeader();
        while (!stopped) {
            if (pending == null) pending = tone;
            for (int i = 0; i < pending.length; ) {
                int n = icy ? Math.min(pending.length - i, META_INT - sinceMeta) : pending.length - i;
                out.write(pending, i, n);
                i += n;
                sinceMeta += n;
                if (icy && sinceMeta == META_INT) {
                    String title = titles[(int) ((id + audioBytes / (2L * SAMPLE_RATE * TITLE_SECONDS)) % titles.length)];
                    out.write(icyBlock(title.equals(lastTitle) ? "" : "StreamTitle='" + title + "';"));
                    lastTitle = title;
                    sinceMeta = 0;
                }
            }
            if (pending == tone) audioBytes += tone.length;
            pending = null;
            out.flush();
            // a few seconds ahead at first, then at the sound's own pace
            long wait = start + (audioBytes * 1000) / (2L * SAMPLE_RATE) - 2000 - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /** One second of a 16-bit mono sine tone, so it loops without a click. */
    private static byte[] tone(int hz) {
        ByteBuffer b = ByteBuffer.allocate(2 * SAMPLE_RATE).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < SAMPLE_RATE; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE) * 6000));
        }
        return b.array();
    }

    /** The sizes are the largest a WAV can say, as the stream has no end. */
    private static byte[] wavHeader() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(2 * SAMPLE_RATE).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-38);
        return b.array();
    }

    /** A length byte (in 16-byte units), then the text padded with zeros; "" gives the empty block. */
    private static byte[] icyBlock(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        int units = (t.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(t, 0, block, 1, t.length);
        return block;
    }

    private String initText() throws IOException {
        return Files.readString(dataDir.resolve("init.json")).replace("{base}", baseUrl());
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> params = new HashMap<>();
        if (uri.getRawQuery() == null) return params;
        for (String pair : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void reply(OutputStream out, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }
}
