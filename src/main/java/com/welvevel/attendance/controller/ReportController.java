/*
 * Serves three attendance reports as JSON and as downloadable files. Each export method fetches
 * the same rows as its JSON counterpart from ReportService, flattens them into header labels plus
 * rows of plain values, and passes them to the private export helper. That helper picks a
 * ReportExporter for the requested format and takes the content type and file extension from it.
 * The exporters are collected once in the constructor from the ReportExporter beans Spring injects
 * and kept in a map keyed by format, so supporting a format needs both a ReportFormat constant and
 * an exporter bean that reports it.
 */
package com.welvevel.attendance.controller;

import com.welvevel.attendance.dto.report.DailyReportRow;
import com.welvevel.attendance.dto.report.MonthlyReportRow;
import com.welvevel.attendance.dto.report.WeeklyReportRow;
import com.welvevel.attendance.exception.BadRequestException;
import com.welvevel.attendance.report.ExportableReport;
import com.welvevel.attendance.report.ReportExporter;
import com.welvevel.attendance.report.ReportFormat;
import com.welvevel.attendance.service.ReportService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDate;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/reports")
@Tag(name = "Reports", description = "Daily/weekly/monthly attendance reports with Excel/PDF/CSV export")
@PreAuthorize("isAuthenticated()")
public class ReportController {

    private final ReportService reportService;
    /**
     * Keyed by each exporter's own format(), with EnumMap giving lookups by enum constant.
     */
    private final Map<ReportFormat, ReportExporter> exporters;

    public ReportController(ReportService reportService, List<ReportExporter> exporterList) {
        this.reportService = reportService;
        this.exporters = new EnumMap<>(ReportFormat.class);
        // If two exporters report the same format, the later one in the injected list replaces the
        // earlier, because put overwrites.
        exporterList.forEach(exporter -> exporters.put(exporter.format(), exporter));
    }

    /**
     * date is required and parsed as ISO yyyy-MM-dd; the three id filters are optional and reach
     * the service as null when absent.
     */
    @GetMapping("/daily")
    @Operation(summary = "Daily attendance report: in/out time, duration and status per student")
    public ResponseEntity<List<DailyReportRow>> daily(
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date,
            @RequestParam(required = false) Long studentId,
            @RequestParam(required = false) Long batchId,
            @RequestParam(required = false) Long courseId) {
        return ResponseEntity.ok(reportService.getDailyReport(date, studentId, batchId, courseId));
    }

    /**
     * Both dates are required and handed to the service unchanged, so any limit on the range's
     * length or its order is left to getWeeklyReport.
     */
    @GetMapping("/weekly")
    @Operation(summary = "Weekly attendance report: present/absent days, late entries, attendance %")
    public ResponseEntity<List<WeeklyReportRow>> weekly(
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fromDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate toDate,
            @RequestParam(required = false) Long studentId,
            @RequestParam(required = false) Long batchId,
            @RequestParam(required = false) Long courseId) {
        return ResponseEntity.ok(reportService.getWeeklyReport(fromDate, toDate, studentId, batchId, courseId));
    }

    /**
     * Takes the same parameters as the weekly report; the range is whatever the caller sends and
     * is not forced to a calendar month.
     */
    @GetMapping("/monthly")
    @Operation(summary = "Monthly attendance report: working/present/absent days, attendance %, total hours")
    public ResponseEntity<List<MonthlyReportRow>> monthly(
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fromDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate toDate,
            @RequestParam(required = false) Long studentId,
            @RequestParam(required = false) Long batchId,
            @RequestParam(required = false) Long courseId) {
        return ResponseEntity.ok(reportService.getMonthlyReport(fromDate, toDate, studentId, batchId, courseId));
    }

    /**
     * Header labels and row values must stay in the same order, seven of each. List.of rejects
     * null elements, which is why the optional columns go through nullToDash.
     */
    @GetMapping("/daily/export")
    @Operation(summary = "Export the daily attendance report as csv, excel or pdf")
    public ResponseEntity<byte[]> exportDaily(
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date,
            @RequestParam(required = false) Long studentId,
            @RequestParam(required = false) Long batchId,
            @RequestParam(required = false) Long courseId,
            @RequestParam String format) {
        List<DailyReportRow> data = reportService.getDailyReport(date, studentId, batchId, courseId);
        List<String> headers = List.of("Student Code", "Student Name", "Batch", "In Time", "Out Time",
                "Duration (min)", "Status");
        List<List<Object>> rows = data.stream()
                .map(r -> List.<Object>of(r.studentCode(), r.studentName(), nullToDash(r.batchName()),
                        nullToDash(r.inTime()), nullToDash(r.outTime()), nullToDash(r.totalDurationMinutes()), r.status()))
                .toList();
        // Both the title and the filename base embed the ISO date; export adds the dot and the
        // extension.
        return export("Daily Attendance Report - " + date, headers, rows, format, "daily-attendance-" + date);
    }

    /**
     * Eight columns in matching order; only the batch name is dashed, and the counts and
     * percentage are written exactly as the service returns them.
     */
    @GetMapping("/weekly/export")
    @Operation(summary = "Export the weekly attendance report as csv, excel or pdf")
    public ResponseEntity<byte[]> exportWeekly(
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fromDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate toDate,
            @RequestParam(required = false) Long studentId,
            @RequestParam(required = false) Long batchId,
            @RequestParam(required = false) Long courseId,
            @RequestParam String format) {
        List<WeeklyReportRow> data = reportService.getWeeklyReport(fromDate, toDate, studentId, batchId, courseId);
        List<String> headers = List.of("Student Code", "Student Name", "Batch", "Working Days", "Present Days",
                "Absent Days", "Late Entries", "Attendance %");
        List<List<Object>> rows = data.stream()
                .map(r -> List.<Object>of(r.studentCode(), r.studentName(), nullToDash(r.batchName()),
                        r.workingDays(), r.presentDays(), r.absentDays(), r.lateEntries(), r.attendancePercentage()))
                .toList();
        // The filename base joins both dates, as weekly-attendance-FROM-to-TO, before export
        // appends the extension.
        return export("Weekly Attendance Report - " + fromDate + " to " + toDate, headers, rows, format,
                "weekly-attendance-" + fromDate + "-to-" + toDate);
    }

    /**
     * Also eight columns, with total hours in the last place where the weekly export has late
     * entries.
     */
    @GetMapping("/monthly/export")
    @Operation(summary = "Export the monthly attendance report as csv, excel or pdf")
    public ResponseEntity<byte[]> exportMonthly(
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fromDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate toDate,
            @RequestParam(required = false) Long studentId,
            @RequestParam(required = false) Long batchId,
            @RequestParam(required = false) Long courseId,
            @RequestParam String format) {
        List<MonthlyReportRow> data = reportService.getMonthlyReport(fromDate, toDate, studentId, batchId, courseId);
        List<String> headers = List.of("Student Code", "Student Name", "Batch", "Working Days", "Present Days",
                "Absent Days", "Attendance %", "Total Hours");
        List<List<Object>> rows = data.stream()
                .map(r -> List.<Object>of(r.studentCode(), r.studentName(), nullToDash(r.batchName()),
                        r.totalWorkingDays(), r.totalPresentDays(), r.totalAbsentDays(),
                        r.attendancePercentage(), r.totalHoursSpent()))
                .toList();
        return export("Monthly Attendance Report - " + fromDate + " to " + toDate, headers, rows, format,
                "monthly-attendance-" + fromDate + "-to-" + toDate);
    }

    /**
     * Turns the format text into a ReportFormat, renders the report with the matching exporter,
     * and wraps the bytes in a 200 response.
     */
    private ResponseEntity<byte[]> export(String title, List<String> headers, List<List<Object>> rows,
                                           String format, String filenameBase) {
        ReportFormat reportFormat;
        try {
            // The match on the constant name ignores case, so "excel" and "Excel" both become
            // EXCEL, and Locale.ROOT keeps the upper-casing the same under any server locale. A
            // name with no matching constant becomes a BadRequestException that lists the accepted
            // names.
            reportFormat = ReportFormat.valueOf(format.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new BadRequestException("Unsupported export format: " + format + ". Use csv, excel or pdf.");
        }
        ReportExporter exporter = exporters.get(reportFormat);
        byte[] content = exporter.export(new ExportableReport(title, headers, rows));
        // The attachment disposition with a quoted filename tells the browser to download the
        // content under that name instead of displaying it.
        String filename = filenameBase + "." + exporter.fileExtension();
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(exporter.contentType()))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                .body(content);
    }

    /**
     * Returns "-" for an absent value so that List.of, which throws on null elements, can build
     * the row; any other value passes through unchanged.
     */
    private Object nullToDash(Object value) {
        return value == null ? "-" : value;
    }
}
