// Stand-in for the two servers the app reaches, which cannot be had here. It binds to 127.0.0.1
// only.
// - Event photo hosts (www.campaign.example, images.cdn.example; EventPhotoActivity): answers as
//   the JVM's HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) and serves the
//   requested host and path from <photos>/<host>/<path>, 404 where the folder lacks it.
// - Weather feed (ARRayActivity, -Dbocar.weather.url=http://127.0.0.1:PORT/feed/premium-weather-v2.ashx):
//   answers q=lat,lon in the feed's JSON with the weatherCode of the nearest point of a conditions
//   table, a text file of "lat,lon,code[,description]" lines ('#' starts a comment line).
// Run: java stubs/server/StubServer.java --port 8080 --photos DIR --conditions FILE
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The constructor turns each non-blank line not starting with '#' into a Point, and start() must
 * run before getPort, getWeatherUrl or stop, which read the server it creates. HttpServer picks
 * the longest matching context, so WEATHER_PATH goes to weather() and every other path to photo(),
 * which maps the lower-cased host plus path beneath the photos root and answers 404 for anything
 * that normalizes outside it or is not a regular file. weather() picks the point with the smallest
 * great-circle angle, keeping the earlier one on ties. It answers with the feed's error JSON,
 * still with status 200, when format=json is missing, when q is not two numbers
 * (NumberFormatException is an IllegalArgumentException) or when the table is empty.
 */
public class StubServer {
    public static final String WEATHER_PATH = "/feed/premium-weather-v2.ashx";

    private final Path photos;
    private final List<Point> conditions = new ArrayList<>();
    private HttpServer server;

    private record Point(double lat, double lon, int code, String desc) {}

    public StubServer(Path photos, Path conditionsFile) throws IOException {
        this.photos = photos.toAbsolutePath().normalize();
        for (String line : Files.readAllLines(conditionsFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] f = line.split(",", 4);
                conditions.add(new Point(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                        Integer.parseInt(f[2].trim()), f.length > 3 ? f[3].trim() : ""));
            }
        }
    }

    /** Starts on the given port of 127.0.0.1 (0 picks a free one). */
    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(WEATHER_PATH, this::weather);
        server.createContext("/", this::photo);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getWeatherUrl() {
        return "http://127.0.0.1:" + getPort() + WEATHER_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    // A proxied request line carries the absolute URI, so the URI names the host asked for.
    private void photo(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        Path file = uri.getHost() == null ? null
                : photos.resolve(uri.getHost().toLowerCase(Locale.ROOT) + uri.getPath()).normalize();
        if (file == null || !file.startsWith(photos) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", ("not found: " + uri).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, URLConnection.guessContentTypeFromName(file.toString()), Files.readAllBytes(file));
        }
    }

    private void weather(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String body;
        String[] latLon = query.getOrDefault("q", "").split(",");
        try {
            if (!"json".equals(query.get("format")) || latLon.length != 2 || conditions.isEmpty()) {
                throw new IllegalArgumentException();
            }
            double lat = Double.parseDouble(latLon[0].trim());
            double lon = Double.parseDouble(latLon[1].trim());
            Point near = conditions.get(0);
            for (Point c : conditions) {
                if (distance(lat, lon, c) < distance(lat, lon, near)) {
                    near = c;
                }
            }
            String desc = near.desc().replace("\\", "\\\\").replace("\"", "\\\"");
            String time = DateTimeFormatter.ofPattern("hh:mm a", Locale.US).format(ZonedDateTime.now(ZoneOffset.UTC));
            body = String.format(Locale.ROOT, "{\"data\":{\"current_condition\":[{\"observation_time\":\"%s\","
                    + "\"weatherCode\":\"%d\",\"weatherDesc\":[{\"value\":\"%s\"}]}],"
                    + "\"request\":[{\"type\":\"LatLon\",\"query\":\"Lat %.2f and Lon %.2f\"}]}}",
                    time, near.code(), desc, lat, lon);
        } catch (IllegalArgumentException e) {
            body = "{\"data\":{\"error\":[{\"msg\":\"Unable to find any matching weather location to the query submitted!\"}]}}";
        }
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Great-circle angle between a point given in degrees and p. */
    private static double distance(double lat, double lon, Point p) {
        double a = Math.toRadians(lat), b = Math.toRadians(p.lat());
        return Math.acos(Math.min(1, Math.sin(a) * Math.sin(b)
                + Math.cos(a) * Math.cos(b) * Math.cos(Math.toRadians(p.lon() - lon))));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        if (!opts.containsKey("--photos") || !opts.containsKey("--conditions")) {
            System.err.println("usage: StubServer [--port N] --photos DIR --conditions FILE");
            System.exit(2);
        }
        StubServer s = new StubServer(Paths.get(opts.get("--photos")), Paths.get(opts.get("--conditions")))
                .start(Integer.parseInt(opts.getOrDefault("--port", "0")));
        System.out.println("StubServer on 127.0.0.1:" + s.getPort() + "; app settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
                + s.getPort() + " -Dbocar.weather.url=" + s.getWeatherUrl());
    }
}
