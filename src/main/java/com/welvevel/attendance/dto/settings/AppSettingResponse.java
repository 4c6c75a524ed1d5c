/*
 * Describes one setting's value, description, category and update time, with separate secret and
 * hasValue flags.
 */
package com.welvevel.attendance.dto.settings;

import java.time.LocalDateTime;

public record AppSettingResponse(
        String key,
        String value,
        String description,
        String category,
        boolean secret,
        boolean hasValue,
        LocalDateTime updatedAt
) {
}
