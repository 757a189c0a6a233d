// Stand-in for the app's reset-mail and background server (the "serverHost" setting points the app at it).
// GET /reset/index.php?email=E&password=P writes the mail it would send into outboxDir (one file per mail)
// and answers "Password sent to E"; GET /backgrounds/<category>/ lists backgroundsDir/<category>/ (one name
// a line, sorted); GET /backgrounds/<category>/<name> sends that file. Listens on 127.0.0.1 only.
// Run: java -cp target/classes stubserver.StubServer <port> <outboxDir> <backgroundsDir>
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    public static HttpServer start(int port, final File outboxDir, final File backgroundsDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/reset/index.php", ex -> {
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            String email = params.get("email");
            String password = params.get("password");
            if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
                send(ex, 400, "text/plain", "Error: email and password are required\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            outboxDir.mkdirs();
            File mail = File.createTempFile("mail-", ".txt", outboxDir);
            String text = "To: " + email + "\nSubject: Password recovery\n\nYour password is: " + password + "\n";
            Files.write(mail.toPath(), text.getBytes(StandardCharsets.UTF_8));
            send(ex, 200, "text/plain", ("Password sent to " + email).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/backgrounds/", ex -> {
            String[] parts = ex.getRequestURI().getPath().substring("/backgrounds/".length()).split("/");
            for (String part : parts) {
                if (part.isEmpty() || part.startsWith(".")) {
                    send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            File dir = new File(backgroundsDir, parts[0]);
            if (parts.length == 1 && dir.isDirectory()) {
                String[] names = dir.list();
                Arrays.sort(names);
                StringBuilder list = new StringBuilder();
                for (String name : names) list.append(name).append('\n');
                send(ex, 200, "text/plain", list.toString().getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 2 && new File(dir, parts[1]).isFile()) {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(new File(dir, parts[1]).toPath()));
            } else {
                send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("StubServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
