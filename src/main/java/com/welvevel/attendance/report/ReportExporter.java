package com.welvevel.attendance.report;

/**
 * Writes an {@link ExportableReport} as one file format; the report controller picks the exporter
 * by {@link #format()}.
 */
public interface ReportExporter {

    ReportFormat format();

    String fileExtension();

    String contentType();

    byte[] export(ExportableReport report);
}
