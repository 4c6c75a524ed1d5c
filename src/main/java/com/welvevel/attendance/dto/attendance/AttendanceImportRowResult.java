/*
 * Reports the outcome of one imported attendance row. The factory methods set the status label,
 * and only error lets the caller choose the message text.
 */
package com.welvevel.attendance.dto.attendance;

public record AttendanceImportRowResult(
        int rowNumber,
        String studentId,
        String status,
        String message
) {
    /**
     * Marks the row SUCCESS with a fixed confirmation message.
     */
    public static AttendanceImportRowResult success(int rowNumber, String studentId) {
        return new AttendanceImportRowResult(rowNumber, studentId, "SUCCESS", "Attendance recorded");
    }

    /**
     * Marks the row DUPLICATE with a fixed message, so the row is counted apart from successes and
     * errors.
     */
    public static AttendanceImportRowResult duplicate(int rowNumber, String studentId) {
        return new AttendanceImportRowResult(rowNumber, studentId, "DUPLICATE", "Duplicate punch ignored");
    }

    /**
     * Passes the caller's message through unchanged, so the text explains why this particular row
     * failed.
     */
    public static AttendanceImportRowResult error(int rowNumber, String studentId, String message) {
        return new AttendanceImportRowResult(rowNumber, studentId, "ERROR", message);
    }
}
