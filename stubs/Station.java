/*
 * Stand-in for the outside services that the app's track data (src/main/res/values/arrays.xml) names:
 * the internet radio station, a SHOUTcast v1 server, and the podcast host.
 *
 * Run from the repository root:  java stubs/Station.java [port [folder]]
 * (port 8800 and folder stubs/station by default). It answers:
 *   GET /         the live stream: the audio of live.mp3 in a loop, as audio/mpeg, paced at its bitrate
 *   GET /7.html   the SHOUTcast v1 status line, from its own state:
 *                 currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 *   GET /name     the file of that name in the folder (podcast.xml, episodeN.mp3, musicN.mp3), else 404
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Station {
    /** Listener capacity, reported as maxlisteners. */
    private static final int MAX_LISTENERS = 32;
    /** Bitrates in kbps of MPEG-1 and of MPEG-2/2.5 layer III frames, by the header's bitrate index. */
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final Map<String, String> TYPES =
        Map.of("xml", "application/rss+xml", "mp3", "audio/mpeg", "png", "image/png");

    private static final AtomicInteger current = new AtomicInteger();
    private static final AtomicInteger peak = new AtomicInteger();
    private static final Set<String> unique = ConcurrentHashMap.newKeySet();
    private static Path folder;
    /** The looped audio frames of live.mp3 (without its ID3 tags), their bitrate and their ID3v1 title. */
    private static byte[] audio;
    private static int bitrate;
    private static String title = "";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8800;
        folder = Paths.get(args.length > 1 ? args[1] : "stubs/station");
        readLiveFile(Files.readAllBytes(folder.resolve("live.mp3")));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Station::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Station on http://localhost:" + port + "/ playing \"" + title + "\" at " + bitrate + " kbps");
    }

    /** Cuts the ID3v2 tag off the front and the ID3v1 tag (which holds the title) off the end. */
    private static void readLiveFile(byte[] f) {
        int start = 0;
        int end = f.length;
        if (f[0] == 'I' && f[1] == 'D' && f[2] == '3') {
            start = 10 + ((f[6] & 0x7f) << 21 | (f[7] & 0x7f) << 14 | (f[8] & 0x7f) << 7 | (f[9] & 0x7f));
        }
        if (end - 128 >= start && f[end - 128] == 'T' && f[end - 127] == 'A' && f[end - 126] == 'G') {
            title = new String(f, end - 125, 30, StandardCharsets.ISO_8859_1).trim();
            end -= 128;
        }
        audio = Arrays.copyOfRange(f, start, end);
        // The first frame header: version bits 4-3 of byte 1 (3 = MPEG-1), bitrate index in bits 7-4 of byte 2.
        int version = (audio[1] >> 3) & 3;
        bitrate = (version == 3 ? MPEG1_BITRATES : MPEG2_BITRATES)[(audio[2] >> 4) & 15];
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/")) {
            stream(exchange);
            return;
        }
        byte[] body;
        String type;
        if (path.equals("/7.html")) {
            // streamstatus is always 1 and songtitle is the fixed ID3v1 title of live.mp3, whereas
            // a SHOUTcast v1 server reports whether a source is connected and the title of the
            // current song.
            body = ("<html><body>" + current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                + unique.size() + "," + bitrate + "," + title + "</body></html>").getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        } else {
            Path file = folder.resolve(path.substring(1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
            type = TYPES.getOrDefault(path.substring(path.lastIndexOf('.') + 1), "application/octet-stream");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Sends the looped audio a quarter of a second at a time until the client goes away. */
    private static void stream(HttpExchange exchange) {
        unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        int chunk = bitrate * 1000 / 8 / 4;
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Stand-in Station");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // Answers with an ordinary HTTP 200 status line and never sends icy-metaint or
            // in-stream metadata, even when the client asks with Icy-MetaData: 1; a SHOUTcast v1
            // server replies with ICY 200 OK and interleaves title blocks on such a request.
            exchange.sendResponseHeaders(200, 0);
            int pos = 0;
            while (true) {
                int n = Math.min(chunk, audio.length - pos);
                out.write(audio, pos, n);
                out.flush();
                pos = (pos + n) % audio.length;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        } finally {
            current.decrementAndGet();
            exchange.close();
        }
    }
}
