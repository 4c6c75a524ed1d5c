package com.welvevel.attendance.report;

import java.util.List;

/**
 * A report in a format-neutral shape; each row holds one value per header, in header order.
 */
public record ExportableReport(
        String title,
        List<String> headers,
        List<List<Object>> rows
) {
}
