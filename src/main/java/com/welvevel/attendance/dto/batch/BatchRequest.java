package com.welvevel.attendance.dto.batch;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.LocalTime;

/**
 * Start and end times are required because the service compares them; daysOfWeek is
 * comma-separated MON..SUN.
 */
public record BatchRequest(
        @NotBlank(message = "Batch name is required")
        @Size(max = 150, message = "Batch name must not exceed 150 characters")
        String name,

        @NotNull(message = "Course is required")
        Long courseId,

        String teacherName,

        @NotNull(message = "Start time is required")
        LocalTime startTime,

        @NotNull(message = "End time is required")
        LocalTime endTime,

        String daysOfWeek,

        @Min(value = 1, message = "Capacity must be at least 1")
        Integer capacity,

        Boolean active
) {
}
