/*
 * Validates course input: the name and duration unit must be non-blank, fees must be at least zero
 * and duration at least one. Name and description also have length limits.
 */
package com.welvevel.attendance.dto.course;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

public record CourseRequest(
        @NotBlank(message = "Course name is required")
        @Size(max = 150, message = "Course name must not exceed 150 characters")
        String name,

        @Size(max = 500, message = "Description must not exceed 500 characters")
        String description,

        @NotNull(message = "Fees is required")
        @DecimalMin(value = "0.0", message = "Fees must not be negative")
        BigDecimal fees,

        @NotNull(message = "Duration value is required")
        @Min(value = 1, message = "Duration value must be at least 1")
        Integer durationValue,

        @NotBlank(message = "Duration unit is required")
        String durationUnit,

        Boolean active
) {
}
