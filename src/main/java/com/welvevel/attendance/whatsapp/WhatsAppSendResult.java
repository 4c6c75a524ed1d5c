package com.welvevel.attendance.whatsapp;

/**
 * Outcome of one send: the provider's message id on success, its error text on failure.
 */
public record WhatsAppSendResult(
        boolean success,
        String providerMessageId,
        String errorMessage
) {
    public static WhatsAppSendResult success(String providerMessageId) {
        return new WhatsAppSendResult(true, providerMessageId, null);
    }

    public static WhatsAppSendResult failure(String errorMessage) {
        return new WhatsAppSendResult(false, null, errorMessage);
    }
}
