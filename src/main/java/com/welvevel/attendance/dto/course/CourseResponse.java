/*
 * Returns a stored course with its fees, duration amount and unit, and an active flag that is
 * never null.
 */
package com.welvevel.attendance.dto.course;

import java.math.BigDecimal;

public record CourseResponse(
        Long id,
        String name,
        String description,
        BigDecimal fees,
        Integer durationValue,
        String durationUnit,
        boolean active
) {
}
