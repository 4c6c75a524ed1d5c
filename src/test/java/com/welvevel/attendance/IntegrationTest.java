/*
 * Base class for every integration test. When the class loads, it starts two stub servers as child
 * Java processes and points the WhatsApp API base URL at one of them. It then gives subclasses
 * helpers that send JSON requests, read JSON paths, log in, and create courses, batches, devices,
 * students and punches. The ports are fixed in static fields before Spring reads the
 * @DynamicPropertySource method, and a shutdown hook destroys the child processes. Most helpers
 * return an id, a token or the response, so tests can feed one call's result into the next.
 */
package com.welvevel.attendance;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.welvevel.attendance.entity.Role;
import com.welvevel.attendance.entity.User;
import com.welvevel.attendance.repository.UserRepository;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Boots the whole service against the test database, with both stand-ins from stubs/ running on
 * free local ports. Every test makes its own rows, so the classes share one context.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class IntegrationTest {

    /**
     * The WhatsApp stub is started with this token, and tests store the same value as the access
     * token when they want sends to succeed.
     */
    protected static final String WHATSAPP_TOKEN = "test-token";
    /**
     * freePort binds port 0 and then releases it, so the port is free when chosen and the stub
     * binds it later.
     */
    protected static final int WHATSAPP_PORT = freePort();
    protected static final int ETIMEOFFICE_PORT = freePort();
    /**
     * Counter for unique(), shared by every subclass in the JVM.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    /**
     * Declared above the static block on purpose: static initializers run in text order, so moving
     * it lower would leave it null when startStub adds to it.
     */
    private static final List<Process> STUBS = new ArrayList<>();

    static {
        try {
            // Two punches dated today, one not: the e-TimeOffice test must count only today's.
            String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            // A temporary CSV file is passed to the e-TimeOffice stub as its data. ST0001 has two
            // rows there, but only one of them is dated today.
            Path punches = Files.createTempFile("punches", ".csv");
            Files.writeString(punches, "empcode,date,inTime,outTime\nST0001," + today + ",09:05,13:10\nST0002,"
                    + today + ",09:20,\nST0001,01/01/2026,09:00,12:00\n");
            startStub(WHATSAPP_PORT, "stubs/WhatsAppCloudApiStub.java", WHATSAPP_TOKEN);
            // The stub gets a corporate ID, a username, a password and the CSV path. SettingsTest
            // stores the same three credentials to get a successful connection test.
            startStub(ETIMEOFFICE_PORT, "stubs/ETimeOfficeStub.java", "CORP1", "bridge", "secret", punches.toString());
            // The stubs are separate processes, so this hook destroys them when the test JVM
            // exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> STUBS.forEach(Process::destroy)));
        } catch (Exception ex) {
            // A static initializer can only throw unchecked errors, and this one marks the class
            // as failed so every subclass fails to load.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Spring calls this while it builds the context, and by then class loading has set
     * WHATSAPP_PORT. Only the WhatsApp URL is registered here; the e-TimeOffice URL is stored
     * later as a setting.
     */
    @DynamicPropertySource
    static void whatsAppStub(DynamicPropertyRegistry registry) {
        registry.add("app.whatsapp.api-base-url", () -> "http://127.0.0.1:" + WHATSAPP_PORT);
    }

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected ObjectMapper objectMapper;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private PasswordEncoder passwordEncoder;

    /**
     * The token is optional and becomes a Bearer header; the body is optional and is written as
     * JSON with the context's ObjectMapper. No expectation is applied, so callers chain their own.
     */
    protected ResultActions send(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
        }
        return mvc.perform(request);
    }

    /**
     * The return type is inferred at the call site. JsonPath returns Integer for small numbers,
     * which is why callers cast through Number before calling longValue.
     */
    protected static <T> T read(ResultActions result, String path) throws Exception {
        return JsonPath.read(result.andReturn().getResponse().getContentAsString(), path);
    }

    /**
     * For example, prefix "Course", counter 7 and a nanoTime ending in 12345 give "Course7-12345".
     * The counter keeps names unique within the JVM, and the time part differs between runs.
     */
    protected static String unique(String prefix) {
        return prefix + SEQUENCE.incrementAndGet() + "-" + System.nanoTime() % 100000;
    }

    /**
     * Asserts 200, so wrong credentials fail the test here rather than giving a null token.
     */
    protected String login(String username, String password) throws Exception {
        return read(send(post("/api/auth/login"), null, Map.of("username", username, "password", password))
                .andExpect(status().isOk()), "$.accessToken");
    }

    /**
     * Relies on the seeded admin account with the password "admin123".
     */
    protected String adminToken() throws Exception {
        return login("admin", "admin123");
    }

    /** There is no endpoint for users, so the STAFF user is made directly. */
    protected String staffToken(String username) throws Exception {
        // Checking before saving lets several tests share one username; a second call only logs
        // in.
        if (userRepository.findByUsername(username).isEmpty()) {
            // The password is hashed with the application's own PasswordEncoder, so the login
            // check matches "staff-pass".
            userRepository.save(User.builder().username(username).password(passwordEncoder.encode("staff-pass"))
                    .fullName("Staff " + username).role(Role.STAFF).active(true).build());
        }
        return login(username, "staff-pass");
    }

    protected long createCourse(String token) throws Exception {
        return ((Number) read(send(post("/api/courses"), token, Map.of("name", unique("Course"), "fees", 1500,
                "durationValue", 6, "durationUnit", "MONTHS")).andExpect(status().isOk()), "$.id")).longValue();
    }

    protected long createBatch(String token, long courseId, String startTime, String daysOfWeek) throws Exception {
        // The end time is always 18:00, so startTime must be earlier than that or the batch is
        // refused with 400.
        return ((Number) read(send(post("/api/batches"), token, Map.of("name", unique("Batch"), "courseId", courseId,
                "startTime", startTime, "endTime", "18:00", "daysOfWeek", daysOfWeek))
                .andExpect(status().isOk()), "$.id")).longValue();
    }

    /** Returns the device code, its plain key and its id. */
    protected String[] createDevice(String token, String type) throws Exception {
        // A unique code avoids the 400 that CatalogTest shows for a duplicate device code.
        ResultActions result = send(post("/api/devices"), token, Map.of("deviceCode", unique("DEV"),
                "deviceName", "Front door", "deviceType", type)).andExpect(status().isOk());
        // The id is turned into a String so it fits in the array, and CatalogTest builds the
        // regenerate-key path from it.
        return new String[] {read(result, "$.deviceCode"), read(result, "$.deviceKey"), read(result, "$.id").toString()};
    }

    /** A student with a parent, in the given batch or none. */
    protected ResultActions createStudent(String token, String name, Long batchId) throws Exception {
        // Copied into a HashMap because Map.of rejects null values, and batchId may be null for a
        // student without a batch.
        Map<String, Object> body = new HashMap<>(Map.of("fullName", name, "admissionDate", "2026-06-01",
                "parentName", "Parent of " + name, "parentWhatsappNumber", "98765 43210"));
        body.put("batchId", batchId);
        return send(post("/api/students"), token, body).andExpect(status().isOk());
    }

    protected ResultActions punch(String[] device, String studentCode, String type, String time) throws Exception {
        // null is passed as the token because the device authenticates by its key header. deviceId
        // carries the device code and studentId carries the student code.
        return send(post("/api/attendance/punch").header("X-Device-Key", device[1]), null, Map.of(
                "deviceId", device[0], "studentId", studentCode, "attendanceType", type, "attendanceTime", time));
    }

    /**
     * Port 0 lets the operating system pick a port, and closing the socket at the end of the try
     * releases it for the stub. This runs only from static field initializers, hence the
     * ExceptionInInitializerError.
     */
    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Runs the same java executable as the current JVM, or "java" if that path is unknown, with
     * the source file, the port and then the extra args. inheritIO sends the stub's output to the
     * test log.
     */
    private static void startStub(int port, String source, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                ProcessHandle.current().info().command().orElse("java"), source, String.valueOf(port)));
        command.addAll(List.of(args));
        // The process is added to STUBS before the wait, so the hook still destroys it if it never
        // opens its port.
        STUBS.add(new ProcessBuilder(command).inheritIO().start());
        // The source launcher compiles first, so wait until the port answers.
        for (int i = 0; i < 100; i++) {
            // Tries up to 100 times, 200 ms apart (about 20 seconds), and a connection succeeds
            // once the stub is listening.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException ex) {
                Thread.sleep(200);
            }
        }
        // Thrown from the static block, this becomes the ExceptionInInitializerError above.
        throw new IllegalStateException(source + " did not start");
    }
}
