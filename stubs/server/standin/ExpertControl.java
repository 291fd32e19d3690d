/*
 * Stand-in for the remote expert's side: an HTTP control (on the stand-in's loopback HttpServer, under /expert/)
 * through which a person with curl, or a test, acts as the expert and reads back what reached the visio server.
 * `to=<login>` picks one phone (default: every logged-in phone); answers are JSON unless bytes are asked for.
 *   POST /expert/call?from=expert@example.com&to=tech@example.com: the expert calls a phone ({"session":n})
 *   POST /expert/accept[?login=expert@example.com]: accept the phone's call ("should join" on the phone)
 *     With Twilio audio (back-office setting audio_type 1), a call or an accept also has the expert's client open
 *     the conference session_<n> with the expert's number (unless the expert is reached through Twilio), as on the
 *     operator's system; /expert/office/conferences lists it until the session closes.
 *   POST /expert/hangup[?login=]: close the sessions of that login (all sessions when none)
 *   POST /expert/image (body: image bytes): an image for the phone's gallery
 *   POST /expert/pdf?name=x.pdf (body: PDF bytes): a PDF
 *   POST /expert/zoom?factor=2 (sign: direction), /reset, /photo?wb=3, /flash, /switch, /rotate: camera commands
 *   POST /expert/video?show=1|0[&login=expert@example.com]: show or hide the expert's video (frames follow)
 *   POST /expert/slot?pos=0: ask the phone to refresh a video slot
 *   POST /expert/status?login=expert@example.com&status=0|1|2: a contact's status (in, out, away)
 *   POST /expert/error?code=4: a stack error
 *   POST /expert/disconnect[?to=]: the server logs the phone out
 *   POST /expert/drop: every phone connection drops (server lost)
 *   POST /expert/audio (body: PCM bytes): audio for the phone; GET /expert/audio: the audio received
 *   GET /expert/state: visio port, phones, sessions (members, invited, joined), counts
 *   GET /expert/whiteboard: the photos received; GET /expert/whiteboard/<n>: the bytes of one
 * Example: curl -X POST 'http://127.0.0.1:PORT/expert/call?from=expert@example.com&to=tech@example.com'
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ExpertControl {

    private final VisioServer visio;

    ExpertControl(VisioServer visio) {
        this.visio = visio;
    }

    void register(HttpServer http) {
        http.createContext("/expert/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, "{\"error\":" + VisioServer.quote(String.valueOf(e)) + "}");
            } finally {
                exchange.close();
            }
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/expert/".length());
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        boolean get = exchange.getRequestMethod().equals("GET");
        String to = q.get("to");
        String expert = q.getOrDefault("login", q.getOrDefault("from", firstExpert()));
        int count;
        switch (path) {
            case "call": {
                int session = visio.call(q.getOrDefault("from", firstExpert()), q.get("to"));
                reply(exchange, session > 0 ? 200 : 404, "{\"session\":" + session + "}");
                return;
            }
            case "accept": {
                int session = visio.accept(q.get("login"));
                reply(exchange, session > 0 ? 200 : 404, "{\"session\":" + session + "}");
                return;
            }
            case "hangup":
                reply(exchange, 200, "{\"closed\":" + visio.hangup(q.get("login")) + "}");
                return;
            case "image": {
                byte[] body = exchange.getRequestBody().readAllBytes();
                visio.send(to, null, "E", "DPROGRESS", body.length);
                count = visio.send(to, body, "E", "IMAGE", body.length);
                break;
            }
            case "pdf": {
                byte[] body = exchange.getRequestBody().readAllBytes();
                visio.send(to, null, "E", "DPROGRESS", body.length);
                count = visio.send(to, body, "E", "PDF", q.getOrDefault("name", "document.pdf"), body.length);
                break;
            }
            case "zoom":
                count = visio.send(to, null, "E", "ZOOM", Integer.parseInt(q.getOrDefault("factor", "1")));
                break;
            case "reset":
                count = visio.send(to, null, "E", "RESET");
                break;
            case "photo":
                count = visio.send(to, null, "E", "PHOTO", Integer.parseInt(q.getOrDefault("wb", "0")));
                break;
            case "flash":
                count = visio.send(to, null, "E", "FLASH");
                break;
            case "switch":
                count = visio.send(to, null, "E", "SWITCH");
                break;
            case "rotate":
                count = visio.send(to, null, "E", "ROTATE", Integer.parseInt(q.getOrDefault("angle", "90")));
                break;
            case "slot":
                count = visio.send(to, null, "E", "SLOT", Integer.parseInt(q.getOrDefault("pos", "0")));
                break;
            case "error":
                count = visio.send(to, null, "E", "ERROR", Integer.parseInt(q.getOrDefault("code", "1")));
                break;
            case "video":
                count = visio.video(expert, !"0".equals(q.get("show")), to);
                break;
            case "status":
                visio.status(q.get("login"), Integer.parseInt(q.getOrDefault("status", "0")));
                count = 1;
                break;
            case "disconnect":
                count = visio.disconnect(to);
                break;
            case "drop":
                count = visio.drop();
                break;
            case "audio":
                if (get) {
                    reply(exchange, 200, visio.audio(), "application/octet-stream");
                    return;
                }
                byte[] body = exchange.getRequestBody().readAllBytes();
                count = visio.send(to, body, "E", "AUDIO", body.length);
                break;
            case "state":
                reply(exchange, 200, visio.stateJson());
                return;
            case "whiteboard": {
                StringBuilder json = new StringBuilder("[");
                List<VisioServer.Board> boards = visio.boards();
                for (int i = 0; i < boards.size(); i++) {
                    VisioServer.Board b = boards.get(i);
                    json.append(i > 0 ? "," : "").append("{\"index\":").append(i).append(",\"wb\":").append(b.wb)
                            .append(",\"session\":").append(b.session).append(",\"login\":")
                            .append(VisioServer.quote(b.login)).append(",\"size\":").append(b.bytes.length)
                            .append('}');
                }
                reply(exchange, 200, json.append(']').toString());
                return;
            }
            default:
                if (path.startsWith("whiteboard/")) {
                    List<VisioServer.Board> boards = visio.boards();
                    int n = Integer.parseInt(path.substring("whiteboard/".length()));
                    if (n >= 0 && n < boards.size()) {
                        reply(exchange, 200, boards.get(n).bytes, "image/jpeg");
                        return;
                    }
                }
                reply(exchange, 404, "{\"error\":\"unknown\"}");
                return;
        }
        reply(exchange, count > 0 ? 200 : 404, "{\"phones\":" + count + "}");
    }

    private String firstExpert() {
        for (Data.Account a : visio.data.accounts)
            if (a.kind.equals("expert"))
                return a.login;
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null)
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        reply(exchange, code, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void reply(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
