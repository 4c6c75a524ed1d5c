/*
 * Gives one student's weekly tally of working, present and absent days, late entries and an
 * attendance percentage.
 */
package com.welvevel.attendance.dto.report;

public record WeeklyReportRow(
        String studentCode,
        String studentName,
        String batchName,
        int workingDays,
        int presentDays,
        int absentDays,
        int lateEntries,
        double attendancePercentage
) {
}
