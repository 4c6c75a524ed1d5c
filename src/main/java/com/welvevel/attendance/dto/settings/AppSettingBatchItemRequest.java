/*
 * Holds one key and value pair in a batch settings update, where the key must be non-blank and the
 * value may be null.
 */
package com.welvevel.attendance.dto.settings;

import jakarta.validation.constraints.NotBlank;

public record AppSettingBatchItemRequest(
        @NotBlank String key,
        String value
) {
}
