/*
 * Carries a manually entered punch. Bean validation requires the device, the student and the punch
 * type, while the timestamp may be left out.
 */
package com.welvevel.attendance.dto.attendance;

import com.welvevel.attendance.entity.AttendanceType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

public record ManualPunchRequest(
        @NotBlank(message = "deviceId is required")
        String deviceId,

        @NotBlank(message = "studentId is required")
        String studentId,

        @NotNull(message = "attendanceType is required")
        AttendanceType attendanceType,

        LocalDateTime attendanceTime
) {
}
