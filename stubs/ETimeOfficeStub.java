// Stand-in for the eTimeOffice punch-data API: a small local replacement used for runs and tests,
// not the real service. It serves GET <any base path>/DownloadInOutPunchData from a CSV file
// (header "empcode,date,inTime,outTime", dates dd/MM/yyyy, times HH:mm, times may be empty),
// re-read on every request so edits apply without a restart.
// Start: java stubs/ETimeOfficeStub.java <port> <corporateId> <username> <password> <punchesCsvFile>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ETimeOfficeStub {

    // uuuu + STRICT so that impossible dates such as 31/02/2026 are rejected, not rolled over.
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);

    public static void main(String[] args) throws IOException {
        if (args.length != 5) {
            System.err.println("usage: java stubs/ETimeOfficeStub.java <port> <corporateId> <username> <password> <punchesCsvFile>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String expected = args[1] + ":" + args[2] + ":" + args[3] + ":true";
        Path csv = Path.of(args[4]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            // Any base path is accepted so the stub works whatever prefix the configured base URL has.
            boolean ours = "GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().endsWith("/DownloadInOutPunchData");
            reply(ex, ours ? 200 : 404, ours ? answer(ex, expected, csv) : fail("Unknown path " + ex.getRequestURI().getPath()));
        });
        server.start();
        System.out.println("listening on " + port);
    }

    private static String answer(HttpExchange ex, String expected, Path csv) {
        // The real API reports every failure, bad credentials included, inside an HTTP 200 body.
        if (!expected.equals(decodeBasic(ex.getRequestHeaders().getFirst("Authorization")))) {
            return fail("Invalid credentials");
        }
        Map<String, String> q;
        LocalDate from, to;
        try {
            // Inside the try because URLDecoder throws IllegalArgumentException on bad % escapes (the
            // JDK server usually rejects such URIs first, but a crash here would drop the connection).
            q = query(ex.getRequestURI().getRawQuery());
            from = date(q, "FromDate");
            to = date(q, "ToDate");
        } catch (IllegalArgumentException e) {
            return fail(e.getMessage());
        }
        String emp = q.getOrDefault("Empcode", "").trim();
        boolean all = emp.isEmpty() || emp.equalsIgnoreCase("ALL");
        List<String> lines;
        try {
            lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return fail("Cannot read punches file " + csv + ": " + e);
        }
        List<String> rows = new ArrayList<>();
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            String[] c = line.split(",", -1);
            if (line.isBlank() || c.length < 2) continue;
            LocalDate d;
            try {
                d = LocalDate.parse(c[1].trim(), DATE);
            } catch (DateTimeParseException e) {
                continue; // a malformed row should not hide the good ones
            }
            if (d.isBefore(from) || d.isAfter(to) || !(all || c[0].trim().equalsIgnoreCase(emp))) continue;
            rows.add("{\"Empcode\":\"" + esc(c[0].trim()) + "\",\"DateString\":\"" + esc(c[1].trim())
                    + "\",\"INTime\":\"" + esc(col(c, 2)) + "\",\"OUTTime\":\"" + esc(col(c, 3)) + "\"}");
        }
        return "{\"Error\":false,\"Msg\":\"Success\",\"InOutPunchData\":[" + String.join(",", rows) + "]}";
    }

    private static String decodeBasic(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        try {
            return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Parameter names are matched case-insensitively because callers are not consistent about it.
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static LocalDate date(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isBlank()) throw new IllegalArgumentException(name + " is missing (expected dd/MM/yyyy)");
        try {
            return LocalDate.parse(v.trim(), DATE);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(name + " '" + v + "' is not a valid dd/MM/yyyy date");
        }
    }

    private static String col(String[] c, int i) {
        return i < c.length ? c[i].trim() : "";
    }

    private static String fail(String msg) {
        return "{\"Error\":true,\"Msg\":\"" + esc(msg) + "\"}";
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
        // Truncated because a wide date range can return a very long row list.
        String shown = json.length() <= 200 ? json : json.substring(0, 200) + "...";
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + shown);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
