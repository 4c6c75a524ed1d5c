package com.welvevel.attendance.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvevel.attendance.entity.NotificationStatus;
import com.welvevel.attendance.service.AppSettingService;
import com.welvevel.attendance.service.NotificationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Open without login: the WhatsApp Cloud API calls it to verify the subscription and to report
 * the delivery state of the messages we sent.
 */
@RestController
@RequestMapping("/api/webhooks/whatsapp")
@RequiredArgsConstructor
@Tag(name = "WhatsApp webhook", description = "Delivery status callbacks from the WhatsApp Cloud API")
public class WhatsAppWebhookController {

    private static final Map<String, NotificationStatus> STATUSES = Map.of(
            "sent", NotificationStatus.SENT,
            "delivered", NotificationStatus.DELIVERED,
            "read", NotificationStatus.READ,
            "failed", NotificationStatus.FAILED);

    private final AppSettingService appSettingService;
    private final NotificationService notificationService;

    /**
     * The subscription check: the challenge is echoed only for the verify token stored in the
     * settings. While none is stored, every check is refused.
     */
    @GetMapping(produces = MediaType.TEXT_PLAIN_VALUE)
    @Operation(summary = "Answer the Cloud API's webhook subscription check")
    public ResponseEntity<String> verify(
            @RequestParam(name = "hub.mode", required = false) String mode,
            @RequestParam(name = "hub.verify_token", required = false) String verifyToken,
            @RequestParam(name = "hub.challenge", required = false) String challenge) {
        String storedToken = appSettingService.getValue("whatsapp.webhook_verify_token");
        if ("subscribe".equals(mode) && storedToken != null && storedToken.equals(verifyToken)) {
            return ResponseEntity.ok(challenge);
        }
        return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
    }

    /**
     * Status callbacks: entry[].changes[].value.statuses[]. Statuses of other names, and ids we
     * never sent, are ignored; the answer is 200 either way so the Cloud API does not retry.
     */
    @PostMapping
    @Operation(summary = "Receive message status callbacks from the Cloud API")
    public ResponseEntity<Void> receive(@RequestBody JsonNode body) {
        for (JsonNode entry : body.path("entry")) {
            for (JsonNode change : entry.path("changes")) {
                for (JsonNode status : change.path("value").path("statuses")) {
                    NotificationStatus newStatus = STATUSES.get(status.path("status").asText().toLowerCase(Locale.ROOT));
                    if (newStatus != null) {
                        notificationService.updateDeliveryStatus(status.path("id").asText(), newStatus,
                                errorMessage(status));
                    }
                }
            }
        }
        return ResponseEntity.ok().build();
    }

    /** The first error's title, or its message; null when the status carries no error. */
    private String errorMessage(JsonNode status) {
        JsonNode error = status.path("errors").path(0);
        String text = error.path("title").asText(error.path("message").asText(""));
        return text.isEmpty() ? null : text;
    }
}
