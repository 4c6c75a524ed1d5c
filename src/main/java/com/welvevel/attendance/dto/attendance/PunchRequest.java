/*
 * Carries a punch whose four fields are all required by bean validation.
 */
package com.welvevel.attendance.dto.attendance;

import com.welvevel.attendance.entity.AttendanceType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

public record PunchRequest(
        @NotBlank(message = "deviceId is required")
        String deviceId,

        @NotBlank(message = "studentId is required")
        String studentId,

        @NotNull(message = "attendanceType is required")
        AttendanceType attendanceType,

        @NotNull(message = "attendanceTime is required")
        LocalDateTime attendanceTime
) {
}
