/*
 * Admin-only REST endpoints for reading and saving stored settings and for checking two outside
 * integrations with them. Reads go through AppSettingService by category and then through
 * toResponse, which blanks secret values; the batch update saves each key and maps the saved
 * entity the same way. Both test endpoints read their inputs from the settings store at call time,
 * so values saved through the batch endpoint are used by the next test without a restart. One test
 * sends a WhatsApp template through the injected provider; the other calls the e-TimeOffice punch
 * download API through the shared WebClient.
 */
package com.welvevel.attendance.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvevel.attendance.dto.settings.AppSettingBatchItemRequest;
import com.welvevel.attendance.dto.settings.AppSettingResponse;
import com.welvevel.attendance.dto.settings.WhatsAppTestRequest;
import com.welvevel.attendance.entity.AppSetting;
import com.welvevel.attendance.service.AppSettingService;
import com.welvevel.attendance.whatsapp.WhatsAppProvider;
import com.welvevel.attendance.whatsapp.WhatsAppSendResult;

import jakarta.validation.Valid;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.function.client.WebClient;

@RestController
@RequestMapping("/api/settings")
@RequiredArgsConstructor
@PreAuthorize("hasRole('ADMIN')")
public class AppSettingController {

    private final AppSettingService appSettingService;
    private final WhatsAppProvider whatsAppProvider;
    /**
     * Shared client from WebClientConfig; in this class it is used only by the e-TimeOffice check.
     */
    private final WebClient webClient;

    @GetMapping("/whatsapp")
    public List<AppSettingResponse> getWhatsAppSettings() {
        return appSettingService.getByCategory("WHATSAPP")
                .stream().map(this::toResponse).toList();
    }

    @PostMapping("/whatsapp/test")
    public ResponseEntity<Map<String, Object>> testWhatsApp(
            @RequestBody @Valid WhatsAppTestRequest request) {

        // The template name falls back to student_checkin, and the three parameters sent are a
        // fixed student name, today's date and the current time, using the JVM's default time zone
        // and locale for the month name and AM/PM.
        String templateIn  = appSettingService.getValue("whatsapp.template_in", "student_checkin");
        String date        = LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy"));
        String time        = LocalTime.now().format(DateTimeFormatter.ofPattern("hh:mm a"));

        // Normalise phone: keep digits only, prepend 91 to a 10-digit number starting with 6-9
        String phone = request.phoneNumber().replaceAll("[^0-9]", "");
        // Only bare 10-digit numbers get the 91 prefix: "(987) 654-3210" reduces to 9876543210 and
        // becomes 919876543210, while a 12-digit number already starting with 91, or one starting
        // 0-5, is sent unchanged.
        if (phone.length() == 10 && phone.charAt(0) >= '6') {
            phone = "91" + phone;
        }

        WhatsAppSendResult result = whatsAppProvider.sendTemplateMessage(
                phone,
                templateIn,
                List.of("Test Student", date, time));

        // Success yields 200 with the normalised number in the message and failure yields 400 with
        // the provider's error text, so a caller can tell the outcomes apart by status alone.
        Map<String, Object> body = result.success()
                ? Map.of("success", true,  "message", "Test message sent successfully to " + phone)
                : Map.of("success", false, "message", result.errorMessage());

        return result.success()
                ? ResponseEntity.ok(body)
                : ResponseEntity.badRequest().body(body);
    }

    @GetMapping("/etimeoffice")
    public List<AppSettingResponse> getETimeOfficeSettings() {
        return appSettingService.getByCategory("ETIMEOFFICE")
                .stream().map(this::toResponse).toList();
    }

    @PostMapping("/etimeoffice/test")
    public ResponseEntity<Map<String, Object>> testETimeOffice() {

        // The empty defaults make a missing credential fail the hasText check below rather than
        // reach the remote API.
        String corporateId = appSettingService.getValue("etimeoffice.corporate_id", "");
        String username    = appSettingService.getValue("etimeoffice.username", "");
        String password    = appSettingService.getValue("etimeoffice.password", "");
        String apiBaseUrl  = appSettingService.getValue("etimeoffice.api_base_url",
                "https://api.etimeoffice.com/api");

        if (!StringUtils.hasText(corporateId) || !StringUtils.hasText(username) || !StringUtils.hasText(password)) {
            return ResponseEntity.badRequest().body(Map.of("success", false,
                    "message", "Corporate ID, Username and Password are required"));
        }

        // The Basic credential here is the four colon-joined parts
        // corporateId:username:password:true, UTF-8 encoded and then Base64-encoded, rather than a
        // plain user:password pair.
        String raw     = corporateId + ":" + username + ":" + password + ":true";
        String encoded = Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
        // Use today's date as the test range
        String today   = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

        try {
            // This fetches punches for all employees with today as both FromDate and ToDate, waits
            // at most 15 seconds, and block() makes the reactive call synchronous on the request
            // thread.
            JsonNode response = webClient.get()
                    .uri(apiBaseUrl + "/DownloadInOutPunchData?Empcode=ALL&FromDate=" + today + "&ToDate=" + today)
                    .header("Authorization", "Basic " + encoded)
                    .retrieve()
                    .bodyToMono(JsonNode.class)
                    .timeout(Duration.ofSeconds(15))
                    .block();

            if (response == null) {
                return ResponseEntity.badRequest().body(Map.of("success", false,
                        "message", "No response from e-TimeOffice API"));
            }
            // The API can report failure inside the body with Error=true, so an HTTP 200 alone is
            // not taken as success; Msg is shown when present.
            if (response.has("Error") && response.get("Error").asBoolean()) {
                String msg = response.has("Msg") ? response.get("Msg").asText() : "Authentication failed";
                return ResponseEntity.badRequest().body(Map.of("success", false, "message", "e-TimeOffice: " + msg));
            }

            // size() gives the element count of the InOutPunchData array, and 0 when the field is
            // absent, so a day with no punches still counts as a successful connection.
            int count = response.has("InOutPunchData") ? response.get("InOutPunchData").size() : 0;
            return ResponseEntity.ok(Map.of("success", true,
                    "message", "Connection successful! Found " + count + " attendance record(s) for today."));

        } catch (Exception ex) {
            // Timeouts, non-2xx statuses raised by retrieve(), network errors and unparsable
            // bodies all end up here and are returned as a 400 carrying the exception text.
            return ResponseEntity.badRequest().body(Map.of("success", false,
                    "message", "Connection failed: " + ex.getMessage()));
        }
    }

    /**
     * Items are saved one at a time in request order, and the responses come back in that same
     * order; each saved setting goes through toResponse, so secrets are blanked in the echo too.
     */
    @PutMapping("/batch")
    public List<AppSettingResponse> updateBatch(
            @RequestBody @Valid List<AppSettingBatchItemRequest> items) {
        return items.stream()
                .map(item -> appSettingService.update(item.key(), item.value()))
                .map(this::toResponse)
                .toList();
    }

    /**
     * Secret settings return an empty value but still report through the hasText flag whether a
     * value is stored, so a client can show it as configured without seeing it.
     */
    private AppSettingResponse toResponse(AppSetting s) {
        return new AppSettingResponse(
                s.getSettingKey(),
                s.isSecret() ? "" : s.getValue(),
                s.getDescription(),
                s.getCategory(),
                s.isSecret(),
                StringUtils.hasText(s.getValue()),
                s.getUpdatedAt());
    }
}
