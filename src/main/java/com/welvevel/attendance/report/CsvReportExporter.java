package com.welvevel.attendance.report;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * A header row, then one line per row. The title is left out so the file opens as a plain table.
 */
@Component
public class CsvReportExporter implements ReportExporter {

    @Override
    public ReportFormat format() {
        return ReportFormat.CSV;
    }

    @Override
    public String fileExtension() {
        return "csv";
    }

    @Override
    public String contentType() {
        return "text/csv";
    }

    @Override
    public byte[] export(ExportableReport report) {
        StringBuilder csv = new StringBuilder(line(report.headers()));
        report.rows().forEach(row -> csv.append(line(row)));
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    private String line(List<?> values) {
        return values.stream().map(value -> escape(String.valueOf(value))).collect(Collectors.joining(",")) + "\r\n";
    }

    /** Quotes a value that holds a comma, quote or line break, doubling its quotes. */
    private String escape(String value) {
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
