/*
 * Gives one student's monthly totals of working, present and absent days, an attendance percentage
 * and hours spent as a decimal.
 */
package com.welvevel.attendance.dto.report;

public record MonthlyReportRow(
        String studentCode,
        String studentName,
        String batchName,
        int totalWorkingDays,
        int totalPresentDays,
        int totalAbsentDays,
        double attendancePercentage,
        double totalHoursSpent
) {
}
