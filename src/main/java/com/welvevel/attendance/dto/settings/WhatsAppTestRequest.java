/*
 * Carries the phone number for a WhatsApp test, and the number must be non-blank.
 */
package com.welvevel.attendance.dto.settings;

import jakarta.validation.constraints.NotBlank;

public record WhatsAppTestRequest(
        @NotBlank String phoneNumber
) {
}
