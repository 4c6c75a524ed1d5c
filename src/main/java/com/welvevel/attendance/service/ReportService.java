/*
 * Declares three report queries that return lists of rows: daily for a single date, and weekly and
 * monthly over a from-to range, each also taking student, batch and course ids.
 */
package com.welvevel.attendance.service;

import com.welvevel.attendance.dto.report.DailyReportRow;
import com.welvevel.attendance.dto.report.MonthlyReportRow;
import com.welvevel.attendance.dto.report.WeeklyReportRow;

import java.time.LocalDate;
import java.util.List;

public interface ReportService {

    List<DailyReportRow> getDailyReport(LocalDate date, Long studentId, Long batchId, Long courseId);

    List<WeeklyReportRow> getWeeklyReport(LocalDate fromDate, LocalDate toDate, Long studentId, Long batchId, Long courseId);

    List<MonthlyReportRow> getMonthlyReport(LocalDate fromDate, LocalDate toDate, Long studentId, Long batchId, Long courseId);
}
