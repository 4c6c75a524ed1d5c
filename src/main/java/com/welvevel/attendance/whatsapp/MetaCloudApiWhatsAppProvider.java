/*
 * Sends one WhatsApp template message per call through an HTTP API and turns every outcome into a
 * WhatsAppSendResult instead of an exception. It reads the phone number id, access token and
 * template language from settings, builds the JSON payload, POSTs it and waits at most 15 seconds.
 * It then pulls the message id from a success body or the error text from a failure body. A
 * missing setting, an API error status and a transport failure all end as failure results.
 */
package com.welvevel.attendance.whatsapp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.welvevel.attendance.service.AppSettingService;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Sends WhatsApp Business messages using Meta's WhatsApp Cloud API.
 * <p>
 * Credentials are read from {@link com.welvevel.attendance.service.AppSettingService}.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class MetaCloudApiWhatsAppProvider implements WhatsAppProvider {

    private final WebClient webClient;
    private final AppSettingService appSettingService;

    /**
     * Injected after construction, then joined with the phone number id and "/messages" to form
     * the request URI.
     */
    @Value("${app.whatsapp.api-base-url}")
    private String apiBaseUrl;

    @Override
    public WhatsAppSendResult sendTemplateMessage(String toE164Number, String templateName, List<String> bodyParams) {
        // Looked up on each call rather than stored, so every send asks the settings service for
        // current values.
        String phoneNumberId = appSettingService.getValue("whatsapp.phone_number_id", "");
        String accessToken = appSettingService.getValue("whatsapp.access_token", "");
        String language = appSettingService.getValue("whatsapp.template_language", "en_US");

        // hasText needs at least one non-whitespace character, so blank values also skip the send
        // without any HTTP request.
        if (!StringUtils.hasText(phoneNumberId) || !StringUtils.hasText(accessToken)) {
            log.warn("WhatsApp Cloud API is not configured (missing phone-number-id/access-token); skipping send to {}", toE164Number);
            return WhatsAppSendResult.failure("WhatsApp Cloud API is not configured");
        }

        // Map.of rejects nulls, so a null recipient, template name or body parameter throws here,
        // outside the try, and reaches the caller. For example, bodyParams ["Monday", "09:00"]
        // become two text parameters in that order, filling {{1}} and {{2}}.
        Map<String, Object> payload = Map.of(
                "messaging_product", "whatsapp",
                "to", toE164Number,
                "type", "template",
                "template", Map.of(
                        "name", templateName,
                        "language", Map.of("code", language),
                        "components", List.of(
                                Map.of(
                                        "type", "body",
                                        "parameters", bodyParams.stream()
                                                .map(p -> Map.of("type", "text", "text", p))
                                                .toList()
                                )
                        )
                )
        );

        try {
            JsonNode response = webClient.post()
                    .uri(apiBaseUrl + "/" + phoneNumberId + "/messages")
                    .header(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken)
                    .bodyValue(payload)
                    .retrieve()
                    // An error status with an empty body still fails the send: an empty mono here
                    // would let the error through as a success.
                    .onStatus(HttpStatusCode::isError, resp ->
                            resp.bodyToMono(JsonNode.class)
                                    .map(body -> new WhatsAppApiException(extractErrorMessage(body)))
                                    .defaultIfEmpty(new WhatsAppApiException(extractErrorMessage(null)))
                    )
                    .bodyToMono(JsonNode.class)
                    .timeout(Duration.ofSeconds(15))
                    .block();

            // Success does not depend on finding an id, so the id may be null when the body has no
            // usable "messages" entry.
            return WhatsAppSendResult.success(extractMessageId(response));
        } catch (WhatsAppApiException ex) {
            // Thrown from the onStatus handler; being unchecked, it comes out of block() unwrapped
            // and lands here rather than in the generic branch.
            log.warn("WhatsApp send failed for {}: {}", toE164Number, ex.getMessage());
            return WhatsAppSendResult.failure(ex.getMessage());
        } catch (Exception ex) {
            log.error("WhatsApp send error for {}", toE164Number, ex);
            return WhatsAppSendResult.failure(ex.getMessage() != null ? ex.getMessage() : "Unknown WhatsApp send error");
        }
    }

    private String extractMessageId(JsonNode response) {
        if (response == null) {
            return null;
        }
        // If "messages" is present but not an array, this cast throws, and the generic catch turns
        // it into a failure.
        ArrayNode messages = (ArrayNode) response.get("messages");
        if (messages != null && !messages.isEmpty()) {
            // Only the first message's id is reported.
            JsonNode id = messages.get(0).get("id");
            return id != null ? id.asText() : null;
        }
        return null;
    }

    private String extractErrorMessage(JsonNode body) {
        // Falls back to the fixed text when the body is null, has no "error" field, or its error
        // has no "message".
        if (body != null && body.has("error")) {
            JsonNode message = body.get("error").get("message");
            return message != null ? message.asText() : "WhatsApp API error";
        }
        return "WhatsApp API error";
    }

    /** Internal marker exception to distinguish API errors from transport errors. */
    private static class WhatsAppApiException extends RuntimeException {
        /**
         * Unchecked so it can be emitted from the onStatus mono and caught by its own type.
         */
        WhatsAppApiException(String message) {
            super(message);
        }
    }
}
