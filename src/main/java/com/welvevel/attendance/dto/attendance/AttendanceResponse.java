/*
 * Flattens one attendance record for output, putting student, batch and device labels beside the
 * punch type, the full timestamp and a separate punch date.
 */
package com.welvevel.attendance.dto.attendance;

import com.welvevel.attendance.entity.AttendanceType;

import java.time.LocalDate;
import java.time.LocalDateTime;

public record AttendanceResponse(
        Long id,
        Long studentId,
        String studentCode,
        String studentName,
        String batchName,
        String deviceCode,
        String deviceName,
        AttendanceType attendanceType,
        LocalDateTime attendanceTime,
        LocalDate punchDate
) {
}
