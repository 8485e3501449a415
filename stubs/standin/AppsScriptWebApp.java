/*
 * Stand-in for the Google Apps Script web app that both GOOGLE_SCRIPT_URL constants name, which
 * can't be had here: a small HTTP server on 127.0.0.1. Each JSON post {"collection": c, "data": d}
 * to /exec appends d as a row (one JSON line) to the sheet file c.jsonl in its folder. A post whose
 * data carries a base64Image saves the image under its fileName in files/ and answers
 * {"selfieUrl": "<this server>/files/<fileName>"}, which this server then serves; any failure is
 * answered {"status": "error", "message": ...} with no selfieUrl.
 * Start it with start(port, folder) (or main: port folder), and point the app at it with the
 * system property smartattendance.scriptUrl=http://127.0.0.1:<port>/exec.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

public final class AppsScriptWebApp {

    private static HttpServer server;
    private static File folder;

    private AppsScriptWebApp() {}

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** Starts the server once; later calls keep the running one. */
    public static synchronized void start(int port, File dir) throws IOException {
        if (server != null) return;
        folder = dir;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/exec", AppsScriptWebApp::post);
        server.createContext("/files/", AppsScriptWebApp::serve);
        server.start();
    }

    private static void post(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = request.getJSONObject("data");
            if (data.has("base64Image")) {
                String fileName = new File(data.getString("fileName")).getName();
                File files = new File(folder, "files");
                files.mkdirs();
                Files.write(new File(files, fileName).toPath(),
                        Base64.getDecoder().decode(data.getString("base64Image")));
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + fileName;
                data.remove("base64Image");
                data.put("selfieUrl", url);
                answer.put("selfieUrl", url);
            }
            File sheet = new File(folder, new File(request.getString("collection")).getName() + ".jsonl");
            Files.write(sheet.toPath(), (data + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer.put("status", "success");
        } catch (Exception e) {
            try {
                answer = new JSONObject().put("status", "error").put("message", String.valueOf(e));
            } catch (Exception ignored) { }
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void serve(HttpExchange exchange) throws IOException {
        File file = new File(new File(folder, "files"),
                new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
