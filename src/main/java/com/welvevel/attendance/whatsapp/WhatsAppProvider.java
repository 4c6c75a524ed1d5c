package com.welvevel.attendance.whatsapp;

import java.util.List;

/**
 * Abstraction over the WhatsApp delivery provider, so the underlying implementation
 * can be swapped without changing its callers.
 */
public interface WhatsAppProvider {

    /**
     * Sends a pre-approved WhatsApp template message to a single recipient.
     *
     * @param toE164Number recipient number in E.164 format
     * @param templateName approved template name
     * @param bodyParams   ordered values for the template's body placeholders ({{1}}, {{2}}, ...)
     * @return result indicating success/failure and the provider message id (if any)
     */
    WhatsAppSendResult sendTemplateMessage(String toE164Number, String templateName, List<String> bodyParams);
}
