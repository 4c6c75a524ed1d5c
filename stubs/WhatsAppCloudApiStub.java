// Stand-in for the WhatsApp Cloud API: a small local replacement used for runs and tests,
// not the real service. It serves POST /{phoneNumberId}/messages, checks the bearer token and
// the template message body, and answers with a new message id for each accepted message.
// Start: java stubs/WhatsAppCloudApiStub.java <port> <accessToken>
// Then point app.whatsapp.api-base-url at http://127.0.0.1:<port>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class WhatsAppCloudApiStub {

    // Starts from the start time, so no later run answers an id an earlier run gave out:
    // notification_log.provider_message_id is unique and the database outlives the stand-in.
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/WhatsAppCloudApiStub.java <port> <accessToken>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String expectedAuth = "Bearer " + args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> handle(ex, expectedAuth));
        server.start();
        System.out.println("listening on " + port);
    }

    private static void handle(HttpExchange ex, String expectedAuth) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.split("/");
        // split of "/123/messages" gives ["", "123", "messages"]; anything else is not our endpoint.
        if (!"POST".equals(ex.getRequestMethod()) || parts.length != 3 || !parts[0].isEmpty()
                || parts[1].isEmpty() || !"messages".equals(parts[2])) {
            reply(ex, 404, error("Unknown path " + ex.getRequestMethod() + " " + path));
            return;
        }
        if (!expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, error("Invalid OAuth access token"));
            return;
        }
        List<String[]> members;
        try {
            members = stringMembers(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // Only a broken unicode escape can throw here; report it like any other bad body.
            reply(ex, 400, error("Malformed JSON body"));
            return;
        }
        String to = first(members, "to");
        String name = first(members, "name");
        String code = first(members, "code");
        if (to == null || !to.matches("[0-9]+")) {
            reply(ex, 400, error("Invalid recipient: 'to' must be a non-empty string of digits"));
            return;
        }
        if (name == null || name.isEmpty()) {
            reply(ex, 400, error("Missing template name"));
            return;
        }
        if (code == null || code.isEmpty()) {
            reply(ex, 400, error("Missing template language code"));
            return;
        }
        List<String> texts = new ArrayList<>();
        for (String[] m : members) if (m[0].equals("text")) texts.add(m[1]);
        String id = "wamid." + NEXT_ID.getAndIncrement();
        System.out.println("SENT " + id + " phoneNumberId=" + parts[1] + " to=" + to
                + " template=" + name + " language=" + code + " params=" + texts);
        reply(ex, 200, "{\"messages\":[{\"id\":\"" + esc(id) + "\"}]}");
    }

    // Collects every "key":"string" member in document order. Nesting is ignored on purpose: in
    // the body the service sends, to/name/code each occur once and "text" keys occur only in the
    // body parameters, in order. Tokenising whole strings (rather than regex over raw text) keeps
    // keys that appear inside escaped values from being mistaken for real keys.
    private static List<String[]> stringMembers(String s) {
        List<Object> toks = new ArrayList<>();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d != '\\' || i + 1 >= s.length()) { sb.append(d); continue; }
                    char e = s.charAt(++i);
                    switch (e) {
                        case 'n' -> sb.append('\n');
                        case 't' -> sb.append('\t');
                        case 'r' -> sb.append('\r');
                        case 'b' -> sb.append('\b');
                        case 'f' -> sb.append('\f');
                        case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                        default -> sb.append(e);
                    }
                }
                toks.add(sb.toString());
            } else if (":,{}[]".indexOf(c) >= 0) {
                toks.add(c);
            }
        }
        List<String[]> out = new ArrayList<>();
        for (int k = 0; k + 2 < toks.size(); k++) {
            if (toks.get(k) instanceof String key && toks.get(k + 1).equals(':') && toks.get(k + 2) instanceof String v) {
                out.add(new String[] {key, v});
            }
        }
        return out;
    }

    private static String first(List<String[]> members, String key) {
        for (String[] m : members) if (m[0].equals(key)) return m[1];
        return null;
    }

    private static String error(String message) {
        return "{\"error\":{\"message\":\"" + esc(message) + "\"}}";
    }

    private static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
