/*
 * Stand-in for the library's upload server, which can't be had here: a small JDK HttpServer that
 * takes POST api/uploadSessionV2, api/uploadVideo and api/uploadAppIcon on loopback and stores what
 * it receives. It is not the real server.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class UploadServer {

    /**
     * What the server answers as canUploadVideo.
     */
    public static volatile boolean canUploadVideo = true;

    private final HttpServer server;
    private final File dir;

    /**
     * Port 0 takes a free port; received bodies go under dir.
     */
    public UploadServer(int port, File dir) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.dir = dir;
        for (String name : new String[]{"uploadSessionV2", "uploadVideo", "uploadAppIcon"}) {
            server.createContext("/api/" + name, exchange -> handle(exchange, name));
        }
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, String name) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String apiKey = exchange.getRequestHeaders().getFirst("Api-Key");
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        } else if (apiKey == null || apiKey.isEmpty()) {
            answer = "{\"status\":\"ERR\",\"errorCode\":\"INVALID_API_KEY\"}";
        } else {
            if (name.equals("uploadAppIcon")) {
                Files.write(new File(dir, "icon.png").toPath(), decodeIcon(new String(body, StandardCharsets.UTF_8)));
            } else {
                File folder = new File(dir, exchange.getRequestHeaders().getFirst("StreamName"));
                folder.mkdirs();
                Files.write(new File(folder, name + "-" + folder.list().length).toPath(), body);
            }
            answer = "{\"status\":\"OK\",\"data\":{\"canUploadVideo\":" + canUploadVideo + "}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The PNG bytes of the request's "iconBase64" JSON string.
     */
    private static byte[] decodeIcon(String json) {
        String key = "\"iconBase64\":\"";
        int start = json.indexOf(key) + key.length();
        String value = json.substring(start, json.indexOf('"', start));
        return Base64.getMimeDecoder().decode(value.replace("\\n", "").replace("\\/", "/"));
    }

    /**
     * Arguments: port (8080) and the folder for received uploads ("uploads").
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 1 ? args[1] : "uploads");
        dir.mkdirs();
        int port = new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, dir).start();
        System.out.println("Upload server stand-in on 127.0.0.1:" + port + ", storing into " + dir.getAbsolutePath());
    }
}
