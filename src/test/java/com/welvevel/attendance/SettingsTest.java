/*
 * Tests the settings API: listing by group, batch updates with trimming and blanked secrets, the
 * WhatsApp test send, the e-TimeOffice connection test and the bridge's config lookup. The
 * WhatsApp test runs against the stub and then against a local server that answers 502. The
 * e-TimeOffice test runs against its stub using the credentials it was started with, and the
 * bridge lookup is keyed by X-Bridge-Key. Settings and the provider bean are shared by the whole
 * context, so the template language and the provider base URL are put back after use.
 */
package com.welvevel.attendance;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sun.net.httpserver.HttpServer;
import com.welvevel.attendance.whatsapp.MetaCloudApiWhatsAppProvider;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/** The settings, both connection tests against the stand-ins, and the bridge configuration. */
class SettingsTest extends IntegrationTest {

    /**
     * The bean whose private apiBaseUrl field is swapped by reflection to reach the 502 server.
     */
    @Autowired
    private MetaCloudApiWhatsAppProvider provider;

    @Test
    void settingsAreListedWithSecretsBlankedAndUpdated() throws Exception {
        String token = adminToken();
        // The e-TimeOffice group has nine settings, and the code prefix "ST" matches the codes in
        // the stub's CSV.
        send(get("/api/settings/etimeoffice"), token, null)
                .andExpect(jsonPath("$.length()").value(9))
                .andExpect(jsonPath("$[?(@.key == 'etimeoffice.student_code_prefix')].value").value("ST"));
        // The response lists the updated settings in request order: the language comes back
        // trimmed, and the secret's value comes back blank with hasValue true.
        send(put("/api/settings/batch"), token, List.of(Map.of("key", "whatsapp.template_language", "value", " en_GB "),
                Map.of("key", "whatsapp.access_token", "value", WHATSAPP_TOKEN)))
                .andExpect(jsonPath("$[0].value").value("en_GB"))
                .andExpect(jsonPath("$[1].value").value(""))
                .andExpect(jsonPath("$[1].hasValue").value(true));
        // A blank value leaves a secret as it was.
        send(put("/api/settings/batch"), token, List.of(Map.of("key", "whatsapp.access_token", "value", "")))
                .andExpect(status().isOk());
        send(get("/api/settings/whatsapp"), token, null)
                .andExpect(jsonPath("$[?(@.key == 'whatsapp.access_token')].hasValue").value(true))
                .andExpect(jsonPath("$[?(@.key == 'whatsapp.access_token')].secret").value(true));
        // An unknown key is a 404.
        send(put("/api/settings/batch"), token, List.of(Map.of("key", "whatsapp.no_such_key", "value", "x")))
                .andExpect(status().isNotFound());
        // Sets the language back to en_US; no status is asserted.
        send(put("/api/settings/batch"), token, List.of(Map.of("key", "whatsapp.template_language", "value", "en_US")));
    }

    @Test
    void whatsAppTestSendsTheTemplateThroughTheProvider() throws Exception {
        String token = adminToken();
        send(put("/api/settings/batch"), token, List.of(Map.of("key", "whatsapp.phone_number_id", "value", "1065403"),
                Map.of("key", "whatsapp.access_token", "value", WHATSAPP_TOKEN))).andExpect(status().isOk());
        // The number entered is "98765-43210"; here the dashes are dropped and 91 is put in front,
        // giving 919876543210.
        send(post("/api/settings/whatsapp/test"), token, Map.of("phoneNumber", "98765-43210"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.message").value("Test message sent successfully to 919876543210"));
        // An error status with an empty body, as a gateway may answer, is a failed send.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 502 with length -1, meaning no body, then closes the exchange.
        gateway.createContext("/", ex -> {
            ex.sendResponseHeaders(502, -1);
            ex.close();
        });
        gateway.start();
        // This changes the live bean used by every test in the context, so finally sets it back to
        // the stub's port.
        ReflectionTestUtils.setField(provider, "apiBaseUrl", "http://127.0.0.1:" + gateway.getAddress().getPort());
        try {
            send(post("/api/settings/whatsapp/test"), token, Map.of("phoneNumber", "98765-43210"))
                    .andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.message").value("WhatsApp API error"));
        } finally {
            ReflectionTestUtils.setField(provider, "apiBaseUrl", "http://127.0.0.1:" + WHATSAPP_PORT);
            gateway.stop(0);
        }
    }

    @Test
    void eTimeOfficeTestNeedsCredentialsAndReportsTodaysRecords() throws Exception {
        String token = adminToken();
        // With no credentials stored yet, the test call is a 400 that names all three fields.
        send(post("/api/settings/etimeoffice/test"), token, null)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Corporate ID, Username and Password are required"));
        // These match the corporate ID, username and password the stub was started with, and the
        // base URL includes the /api path.
        send(put("/api/settings/batch"), token, List.of(Map.of("key", "etimeoffice.corporate_id", "value", "CORP1"),
                Map.of("key", "etimeoffice.username", "value", "bridge"),
                Map.of("key", "etimeoffice.password", "value", "secret"),
                Map.of("key", "etimeoffice.api_base_url", "value", "http://127.0.0.1:" + ETIMEOFFICE_PORT + "/api")))
                .andExpect(status().isOk());
        send(post("/api/settings/etimeoffice/test"), token, null)
                .andExpect(jsonPath("$.message").value("Connection successful! Found 2 attendance record(s) for today."));
        // The stub rejects the changed password, and the next call returns the stub's message as a
        // 400.
        send(put("/api/settings/batch"), token, List.of(Map.of("key", "etimeoffice.password", "value", "wrong")));
        send(post("/api/settings/etimeoffice/test"), token, null)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("e-TimeOffice: Invalid credentials"));
    }

    @Test
    void bridgeReadsItsConfigurationOnlyWithTheStoredKey() throws Exception {
        // An empty key is a 400, not a 401.
        mvc.perform(get("/api/bridge/etimeoffice-config").header("X-Bridge-Key", ""))
                .andExpect(status().isBadRequest());
        send(put("/api/settings/batch"), adminToken(), List.of(Map.of("key", "etimeoffice.bridge_key", "value", "bk-7")))
                .andExpect(status().isOk());
        // Only a request carrying the stored key gets the config, and the poll interval comes back
        // as the string "300".
        mvc.perform(get("/api/bridge/etimeoffice-config").header("X-Bridge-Key", "bk-7"))
                .andExpect(jsonPath("$.studentCodePrefix").value("ST"))
                .andExpect(jsonPath("$.pollIntervalSeconds").value("300"));
        // A different key and a missing header are both answered with 400.
        mvc.perform(get("/api/bridge/etimeoffice-config").header("X-Bridge-Key", "bk-8"))
                .andExpect(status().isBadRequest());
        mvc.perform(get("/api/bridge/etimeoffice-config")).andExpect(status().isBadRequest());
    }
}
