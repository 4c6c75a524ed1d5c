/*
 * Gives one student's daily report line, with in and out times, total minutes as a nullable Long
 * and a status label.
 */
package com.welvevel.attendance.dto.report;

import java.time.LocalDateTime;

public record DailyReportRow(
        String studentCode,
        String studentName,
        String batchName,
        LocalDateTime inTime,
        LocalDateTime outTime,
        Long totalDurationMinutes,
        String status
) {
}
