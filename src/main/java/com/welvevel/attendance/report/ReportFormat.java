/*
 * The file formats a report can be exported in; each exporter handles one.
 */
package com.welvevel.attendance.report;

public enum ReportFormat {
    CSV, EXCEL, PDF
}
