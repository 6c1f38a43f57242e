/*
 * Stand-in for the station's web API, which can't be had here. It serves on localhost at the port
 * that src/main/res/values/station.xml names, only what the app calls:
 *   GET /api/NowPlaying  {"current_track": {"title": ..., "artwork_url_large": ...}}
 *   GET /api/History     {"tracks": [{"title": ..., "artwork_url": ...}, ...]}, newest first
 *   GET /logo.png and GET /artwork/N.png, placeholder images from this folder
 * The answers come from playlist.txt: one title a line, each on air for TRACK_SECONDS by the clock,
 * in turn. Run it from the project's folder: java stubs/StationStub.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class StationStub {
    static final int PORT = 8357;
    static final long TRACK_SECONDS = 60;
    static final Path DIR = Paths.get("stubs");
    static List<String> playlist;

    public static void main(String[] args) throws IOException {
        playlist = Files.readAllLines(DIR.resolve("playlist.txt"), StandardCharsets.UTF_8);
        playlist.removeIf(String::isEmpty);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/api/NowPlaying", exchange -> {
            long onAir = onAir();
            send(exchange, "application/json", ("{\"current_track\": " + track(onAir, "artwork_url_large") + "}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/History", exchange -> {
            long onAir = onAir();
            StringBuilder tracks = new StringBuilder();
            for (long n = onAir - 1; n > onAir - playlist.size(); n--) {
                tracks.append(tracks.length() == 0 ? "" : ", ").append(track(n, "artwork_url"));
            }
            send(exchange, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/logo.png", exchange -> send(exchange, "image/png", Files.readAllBytes(DIR.resolve("logo.png"))));
        server.createContext("/artwork/", exchange -> send(exchange, "image/png", Files.readAllBytes(DIR.resolve("artwork.png"))));
        server.start();
        System.out.println("Station stand-in on http://localhost:" + PORT + "/api/");
    }

    /** The number of the track on air now, counted from the epoch. */
    static long onAir() {
        return System.currentTimeMillis() / 1000 / TRACK_SECONDS;
    }

    static String track(long n, String artworkKey) {
        String title = playlist.get((int) (n % playlist.size())).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"title\": \"" + title + "\", \"" + artworkKey + "\": \"http://localhost:" + PORT + "/artwork/" + n + ".png\"}";
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
