/*
 * Summarizes an attendance import with the row total, a count for each outcome and a result for
 * every row.
 */
package com.welvevel.attendance.dto.attendance;

import java.util.List;

public record AttendanceImportResponse(
        int totalRows,
        int successCount,
        int duplicateCount,
        int errorCount,
        List<AttendanceImportRowResult> rows
) {
}
