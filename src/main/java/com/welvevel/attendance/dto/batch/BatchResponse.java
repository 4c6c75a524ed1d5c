/*
 * Describes a batch with its course, teacher name, daily start and end times, days as text,
 * capacity and active flag.
 */
package com.welvevel.attendance.dto.batch;

import java.time.LocalTime;

public record BatchResponse(
        Long id,
        String name,
        Long courseId,
        String courseName,
        String teacherName,
        LocalTime startTime,
        LocalTime endTime,
        String daysOfWeek,
        Integer capacity,
        boolean active
) {
}
