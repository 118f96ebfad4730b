// Stand-in for the kiosk server (a server that commands other machines, not rebuilt here).
// It answers what the app asks, from the files in <dir>:
//   GET  /play                           a plain HTML page
//   GET  /api/device/sync?token=T        {"config": <dir>/config.json as it is now} ({} without that file)
//   POST /api/device/heartbeat           prints the heartbeat, answers {"commands": [lines of <dir>/commands.txt]}
//                                        and empties that file, so each command goes out once
//   GET  /download/solsarix-kiosk.apk    <dir>/solsarix-kiosk.apk, 404 without it
// Start: java stubs/KioskServer.java <port> <dir>   (bound to 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class KioskServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Path.of(args.length > 1 ? args[1] : ".");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/play", ex -> send(ex, 200, "text/html",
                "<!doctype html><html><body style=\"background:#000;color:#fff\"><h1>Kiosk</h1></body></html>"));
        server.createContext("/api/device/sync", ex -> {
            Path config = dir.resolve("config.json");
            String body = Files.exists(config) ? "{\"config\": " + Files.readString(config).trim() + "}" : "{}";
            send(ex, 200, "application/json", body);
        });
        server.createContext("/api/device/heartbeat", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only");
                return;
            }
            System.out.println("heartbeat " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(ex, 200, "application/json", "{\"commands\": " + takeCommands(dir.resolve("commands.txt")) + "}");
        });
        server.createContext("/download/solsarix-kiosk.apk", ex -> {
            Path apk = dir.resolve("solsarix-kiosk.apk");
            if (Files.exists(apk)) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            } else {
                send(ex, 404, "text/plain", "no apk");
            }
        });
        server.start();
        System.out.println("kiosk server stand-in on http://127.0.0.1:" + port + " serving " + dir.toAbsolutePath());
    }

    /** The lines of commands.txt as a JSON array; the file is emptied. */
    static synchronized String takeCommands(Path file) throws IOException {
        List<String> quoted = new ArrayList<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                if (!line.isBlank()) quoted.add("\"" + line.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            }
            Files.writeString(file, "");
        }
        return "[" + String.join(", ", quoted) + "]";
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
