/*
 * Tests the WhatsApp alerts that attendance punches trigger, and the webhook that receives
 * delivery statuses and subscription checks. A test stores the WhatsApp settings through the
 * settings batch endpoint, punches through a FACE device, waits with awaitNotifications and then
 * checks the notifications API or the repository. Settings live in the shared context, so the test
 * that sets a rejected token puts the good one back in a finally block. Each test punches on its
 * own November 2026 date with freshly created students.
 */
package com.welvevel.attendance;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.welvevel.attendance.entity.NotificationLog;
import com.welvevel.attendance.repository.NotificationLogRepository;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;

/** WhatsApp alerts through the Cloud API stand-in, and its status callbacks. */
class NotificationTest extends IntegrationTest {

    /**
     * Read directly to get the provider message ids, which the callbacks then send back to the
     * webhook.
     */
    @Autowired
    private NotificationLogRepository notificationLogRepository;

    @Test
    void punchesSendOneAlertPerStudentTypeAndDay() throws Exception {
        String token = adminToken();
        // Configured again here because another test may have left a different access token
        // stored.
        configureWhatsApp(token, WHATSAPP_TOKEN);
        String[] device = createDevice(token, "FACE");
        ResultActions firstStudent = createStudent(token, unique("Alert"), null);
        long first = ((Number) read(firstStudent, "$.id")).longValue();
        ResultActions secondStudent = createStudent(token, unique("Alert"), null);
        long second = ((Number) read(secondStudent, "$.id")).longValue();
        String firstCode = read(firstStudent, "$.studentCode");
        String secondCode = read(secondStudent, "$.studentCode");

        punch(device, firstCode, "IN", "2026-11-10T09:00:00").andExpect(status().isOk());
        punch(device, secondCode, "IN", "2026-11-10T09:01:00").andExpect(status().isOk());
        // Waiting for each first alert before the next punches keeps the counts below unambiguous.
        awaitNotifications(token, first, 1);
        awaitNotifications(token, second, 1);

        // A second IN that day is recorded, but its alert is skipped; the OUT gets its own.
        punch(device, firstCode, "IN", "2026-11-10T10:00:00").andExpect(status().isOk());
        punch(device, firstCode, "OUT", "2026-11-10T13:00:00").andExpect(status().isOk());
        awaitNotifications(token, first, 2);
        // contains requires exactly these two entries, newest first, which shows the second IN
        // made no log at all.
        send(get("/api/notifications?studentId=" + first + "&status=SENT"), token, null)
                .andExpect(jsonPath("$.content[*].messageType", contains("OUT", "IN")))
                .andExpect(jsonPath("$.content[1].parentWhatsappNumber").value("98765 43210"));
        // Every log for this student carries a provider id starting "wamid.", as returned by the
        // stub.
        assertThat(notificationLogRepository.findAll()).filteredOn(n -> n.getStudent().getId() == first)
                .extracting(NotificationLog::getProviderMessageId).allMatch(id -> id.startsWith("wamid."));
    }

    @Test
    void rejectedSendAndFailedCallbackAreKeptAsFailed() throws Exception {
        String token = adminToken();
        String[] device = createDevice(token, "FACE");
        ResultActions student = createStudent(token, unique("Fail"), null);
        long id = ((Number) read(student, "$.id")).longValue();
        String code = read(student, "$.studentCode");

        // The stub only accepts the token it was started with, so this one makes the send fail.
        configureWhatsApp(token, "expired-token");
        try {
            punch(device, code, "IN", "2026-11-11T09:00:00").andExpect(status().isOk());
            // awaitNotifications counts logs of any status, so it also waits for the FAILED one.
            awaitNotifications(token, id, 1);
        } finally {
            // Restored in finally so later tests in the shared context send successfully even if
            // an assertion above fails.
            configureWhatsApp(token, WHATSAPP_TOKEN);
        }
        send(get("/api/notifications?studentId=" + id + "&status=FAILED"), token, null)
                .andExpect(jsonPath("$.content[0].failedReason").value("Invalid OAuth access token"));
    }

    @Test
    void statusCallbacksUpdateTheSentMessage() throws Exception {
        String token = adminToken();
        configureWhatsApp(token, WHATSAPP_TOKEN);
        String[] device = createDevice(token, "FACE");
        ResultActions student = createStudent(token, unique("Callback"), null);
        long id = ((Number) read(student, "$.id")).longValue();
        String code = read(student, "$.studentCode");
        punch(device, code, "IN", "2026-11-12T09:00:00").andExpect(status().isOk());
        punch(device, code, "OUT", "2026-11-12T13:00:00").andExpect(status().isOk());
        awaitNotifications(token, id, 2);
        // Whatever order findAll returns, one of the two logs becomes DELIVERED and the other
        // FAILED, so the checks below do not depend on it.
        List<NotificationLog> sent = notificationLogRepository.findAll().stream()
                .filter(n -> n.getStudent().getId() == id).toList();

        callback(sent.get(0).getProviderMessageId(), "delivered", "");
        // The errors fragment goes inside the status object, and its title becomes failedReason.
        callback(sent.get(1).getProviderMessageId(), "failed", ",\"errors\":[{\"code\":131026,\"title\":\"Receiver is incapable\"}]");
        send(get("/api/notifications?studentId=" + id + "&status=DELIVERED"), token, null)
                .andExpect(jsonPath("$.content[0].deliveredAt").isNotEmpty());
        send(get("/api/notifications?studentId=" + id + "&status=FAILED"), token, null)
                .andExpect(jsonPath("$.content[0].failedReason").value("Receiver is incapable"));
    }

    @Test
    void webhookSubscriptionNeedsTheStoredVerifyToken() throws Exception {
        String url = "/api/webhooks/whatsapp?hub.mode=subscribe&hub.challenge=1158201444&hub.verify_token=";
        // Before this test stores a verify token, even the right value is refused.
        mvc.perform(get(url + "hook-secret")).andExpect(status().isForbidden());
        send(put("/api/settings/batch"), adminToken(), List.of(Map.of("key", "whatsapp.webhook_verify_token",
                "value", "hook-secret"))).andExpect(status().isOk());
        // On a match the challenge is echoed back as the plain response body.
        mvc.perform(get(url + "hook-secret")).andExpect(content().string("1158201444"));
        mvc.perform(get(url + "guess")).andExpect(status().isForbidden());
    }

    private void configureWhatsApp(String token, String accessToken) throws Exception {
        // The three settings are sent as one list: enable WhatsApp, set the phone number id and
        // set the access token.
        send(put("/api/settings/batch"), token, List.of(Map.of("key", "whatsapp.enabled", "value", "true"),
                Map.of("key", "whatsapp.phone_number_id", "value", "106540352242922"),
                Map.of("key", "whatsapp.access_token", "value", accessToken))).andExpect(status().isOk());
    }

    private void callback(String messageId, String status, String errors) throws Exception {
        // Builds a minimal webhook payload by joining strings; errors is either empty or a JSON
        // fragment that starts with a comma. No other header is sent, and 200 is expected.
        String body = "{\"object\":\"whatsapp_business_account\",\"entry\":[{\"changes\":[{\"value\":{\"statuses\":"
                + "[{\"id\":\"" + messageId + "\",\"status\":\"" + status + "\"" + errors + "}]}}]}]}";
        mvc.perform(post("/api/webhooks/whatsapp").contentType("application/json").content(body))
                .andExpect(status().isOk());
    }

    /** Alerts are sent after the punch commits, on another thread. */
    private void awaitNotifications(String token, long studentId, int count) throws Exception {
        // Up to 100 checks 100 ms apart, about 10 seconds; using >= means extra logs also pass.
        for (int i = 0; i < 100; i++) {
            // No status filter is given, so totalElements counts this student's logs of any
            // status.
            Integer total = read(send(get("/api/notifications?studentId=" + studentId), token, null), "$.totalElements");
            if (total >= count) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("expected " + count + " notifications for student " + studentId);
    }
}
