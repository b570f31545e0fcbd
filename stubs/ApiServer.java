/*
 * Stand-in for the app's REST API (System.API_URL), which can't be had here: a small working
 * replacement with only what APIInterface calls, listening on 127.0.0.1. Sign-in is not rebuilt:
 * the session key is the one given at the start.
 *
 *   java stubs/ApiServer.java PORT SESSION_KEY
 *
 * POST email/draft_attachment_upload  key, optional draft_id, encryptions, files: stores the files
 *      and their encryption entries under the draft and answers its draft_id; each stored file is
 *      served back at GET files/ID/NAME (the URL is printed).
 * POST user/profile_image_set          key, image: stores the image and answers its image_id.
 * GET  email/conversation_edit         key, conversation_id, is_read or is_deleted: records the state.
 * A wrong key gets an answer whose error has the code "invalid_key".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    record Part(String name, String filename, byte[] content) {
        String text() { return new String(content, StandardCharsets.UTF_8); }
    }

    record StoredFile(String draftId, String name, String encryption, byte[] content) {}

    static String sessionKey;
    static String base;
    static final Map<String, List<StoredFile>> drafts = new HashMap<>();
    static final Map<String, StoredFile> files = new HashMap<>();
    static final Map<String, byte[]> images = new HashMap<>();
    static final Map<String, String> conversations = new LinkedHashMap<>();
    static int nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        sessionKey = args[1];
        base = "http://127.0.0.1:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("API stand-in at " + base + " (session key " + sessionKey + ")");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("/email/draft_attachment_upload")) {
            Map<String, List<Part>> parts = multipart(exchange);
            if (!sessionKey.equals(value(parts, "key"))) { refuse(exchange, path); return; }
            String draftId = value(parts, "draft_id");
            if (draftId == null || !drafts.containsKey(draftId)) {
                draftId = "draft-" + nextId++;
                drafts.put(draftId, new ArrayList<>());
            }
            List<String> encryptions = new ArrayList<>();
            Matcher entry = Pattern.compile("\\{[^}]*}").matcher(Objects.toString(value(parts, "encryptions"), ""));
            while (entry.find()) encryptions.add(entry.group());
            List<Part> uploaded = parts.getOrDefault("files", List.of());
            for (int i = 0; i < uploaded.size(); i++) {
                Part file = uploaded.get(i);
                String fileId = String.valueOf(nextId++);
                StoredFile stored = new StoredFile(draftId, file.filename(), i < encryptions.size() ? encryptions.get(i) : null, file.content());
                drafts.get(draftId).add(stored);
                files.put(fileId, stored);
                System.out.println("upload: " + file.filename() + " (" + file.content().length + " bytes, encryption " + stored.encryption()
                        + ") in " + draftId + ", served at " + base + "files/" + fileId + "/" + file.filename());
            }
            json(exchange, "{\"error\":null,\"response\":{\"draft_id\":\"" + draftId + "\"}}");
        } else if (method.equals("POST") && path.equals("/user/profile_image_set")) {
            Map<String, List<Part>> parts = multipart(exchange);
            if (!sessionKey.equals(value(parts, "key"))) { refuse(exchange, path); return; }
            String imageId = "image-" + nextId++;
            byte[] image = parts.containsKey("image") ? parts.get("image").get(0).content() : new byte[0];
            images.put(imageId, image);
            System.out.println("profile image: " + imageId + " (" + image.length + " bytes)");
            json(exchange, "{\"error\":null,\"response\":{\"image_id\":\"" + imageId + "\"}}");
        } else if (method.equals("GET") && path.equals("/email/conversation_edit")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!sessionKey.equals(query.get("key"))) { refuse(exchange, path); return; }
            String conversationId = query.get("conversation_id");
            String state = "true".equals(query.get("is_deleted")) ? "deleted" : "true".equals(query.get("is_read")) ? "read" : "unread";
            conversations.put(conversationId, state);
            System.out.println("conversation " + conversationId + ": " + state);
            json(exchange, "{\"error\":null,\"response\":{\"conversation_id\":\"" + conversationId + "\",\"state\":\"" + state + "\"}}");
        } else if (method.equals("GET") && path.startsWith("/files/") && files.containsKey(path.split("/")[2])) {
            StoredFile file = files.get(path.split("/")[2]);
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.name() + "\"");
            System.out.println("download: " + file.name() + " of " + file.draftId());
            send(exchange, 200, "application/octet-stream", file.content());
        } else {
            System.out.println("not found: " + method + " " + path);
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void refuse(HttpExchange exchange, String path) throws IOException {
        System.out.println("refused (wrong key): " + path);
        json(exchange, "{\"error\":{\"code\":\"invalid_key\",\"data\":{}},\"response\":null}");
    }

    static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String value(Map<String, List<Part>> parts, String name) {
        return parts.containsKey(name) ? parts.get(name).get(0).text() : null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    /** The parts of a multipart/form-data body, by name, in their order. */
    static Map<String, List<Part>> multipart(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!boundary.find()) throw new IOException("not multipart");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, List<Part>> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
            if (name.find()) {
                parts.computeIfAbsent(name.group(1), k -> new ArrayList<>())
                        .add(new Part(name.group(1), filename.find() ? filename.group(1) : null, content.toByteArray()));
            }
            start = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
