/*
 * Builds daily, weekly and monthly attendance reports for ACTIVE students picked by optional
 * student, batch and course filters. loadDays folds every stored punch in the date range into one
 * Day per student and date. The daily report reads a single date from that map, while summarise
 * walks each date of a range against the student's batch working days to count working, present
 * and late days and total minutes. Weekly and monthly rows differ only in which figures they show:
 * late days versus hours.
 */
package com.welvevel.attendance.service.impl;

import com.welvevel.attendance.dto.report.DailyReportRow;
import com.welvevel.attendance.dto.report.MonthlyReportRow;
import com.welvevel.attendance.dto.report.WeeklyReportRow;
import com.welvevel.attendance.entity.Attendance;
import com.welvevel.attendance.entity.AttendanceType;
import com.welvevel.attendance.entity.Batch;
import com.welvevel.attendance.entity.Student;
import com.welvevel.attendance.entity.StudentStatus;
import com.welvevel.attendance.exception.BadRequestException;
import com.welvevel.attendance.repository.AttendanceRepository;
import com.welvevel.attendance.repository.StudentRepository;
import com.welvevel.attendance.service.ReportService;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Reports are computed from the stored punches of the ACTIVE students that match the filters.
 * Each student's day is summed up by its first IN and last OUT; the weekly and monthly figures
 * count only the batch's working days.
 */
@Service
@RequiredArgsConstructor
public class ReportServiceImpl implements ReportService {

    private final StudentRepository studentRepository;
    private final AttendanceRepository attendanceRepository;

    @Override
    @Transactional(readOnly = true)
    public List<DailyReportRow> getDailyReport(LocalDate date, Long studentId, Long batchId, Long courseId) {
        // A student without punches still gets a row, as ABSENT.
        List<Student> students = studentRepository.findForReport(StudentStatus.ACTIVE, studentId, batchId, courseId);
        Map<Long, Map<LocalDate, Day>> days = loadDays(date, date);
        return students.stream().map(student -> {
            // The two getOrDefault steps cover a student with no punches at all and one whose
            // punches fall on other dates.
            Day day = days.getOrDefault(student.getId(), Map.of()).getOrDefault(date, Day.NONE);
            // Presence rests on an IN alone: a date with only an OUT is ABSENT and has no minutes;
            // a first IN exactly at the batch start is PRESENT, one minute later is LATE.
            String status = day.firstIn() == null ? "ABSENT" : isLate(student, day) ? "LATE" : "PRESENT";
            return new DailyReportRow(student.getStudentCode(), student.getFullName(), batchName(student),
                    day.firstIn(), day.lastOut(), day.minutes(), status);
        }).toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<WeeklyReportRow> getWeeklyReport(LocalDate fromDate, LocalDate toDate, Long studentId,
                                                 Long batchId, Long courseId) {
        // Absent days are working minus present: 5 working with 4 present gives 1 absent and 80.0
        // percent.
        return summarise(fromDate, toDate, studentId, batchId, courseId).stream()
                .map(s -> new WeeklyReportRow(s.student().getStudentCode(), s.student().getFullName(),
                        batchName(s.student()), s.working(), s.present(), s.working() - s.present(), s.late(),
                        percentage(s.present(), s.working())))
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<MonthlyReportRow> getMonthlyReport(LocalDate fromDate, LocalDate toDate, Long studentId,
                                                   Long batchId, Long courseId) {
        // Hours come from the summed minutes: 450 minutes gives 7.5.
        return summarise(fromDate, toDate, studentId, batchId, courseId).stream()
                .map(s -> new MonthlyReportRow(s.student().getStudentCode(), s.student().getFullName(),
                        batchName(s.student()), s.working(), s.present(), s.working() - s.present(),
                        percentage(s.present(), s.working()), round2(s.minutes() / 60.0)))
                .toList();
    }

    /** Per student over fromDate..toDate inclusive: working, present and late days, and minutes spent. */
    private List<Summary> summarise(LocalDate fromDate, LocalDate toDate, Long studentId, Long batchId,
                                    Long courseId) {
        // Rejected before any query; an inverted range would otherwise skip the loop and yield
        // rows with zero working days.
        if (fromDate.isAfter(toDate)) {
            throw new BadRequestException("fromDate must not be after toDate");
        }
        List<Student> students = studentRepository.findForReport(StudentStatus.ACTIVE, studentId, batchId, courseId);
        Map<Long, Map<LocalDate, Day>> days = loadDays(fromDate, toDate);
        return students.stream().map(student -> {
            Map<LocalDate, Day> studentDays = days.getOrDefault(student.getId(), Map.of());
            // Derived per student because it depends on the student's batch; dates are compared by
            // the first three letters of the day name, e.g. WEDNESDAY gives WED, so stored days
            // must be three-letter abbreviations to match.
            Set<String> workingDays = workingDays(student.getBatch());
            int working = 0;
            int present = 0;
            int late = 0;
            // Both ends are included: a Monday-to-Friday range visits five dates.
            for (LocalDate date = fromDate; !date.isAfter(toDate); date = date.plusDays(1)) {
                // An empty set means no batch or no days set: then every date is a working day.
                if (!workingDays.isEmpty() && !workingDays.contains(date.getDayOfWeek().name().substring(0, 3))) {
                    continue;
                }
                working++;
                // A working date without an IN is not present; late days are always counted among
                // present ones.
                Day day = studentDays.getOrDefault(date, Day.NONE);
                if (day.firstIn() != null) {
                    present++;
                    if (isLate(student, day)) {
                        late++;
                    }
                }
            }
            // Hours count every day's duration in the range, as the daily report shows them.
            long minutes = studentDays.values().stream()
                    .mapToLong(day -> day.minutes() == null ? 0 : day.minutes()).sum();
            return new Summary(student, working, present, late, minutes);
        }).toList();
    }

    /** Each student's days in the range: the earliest IN and the latest OUT of each date. */
    private Map<Long, Map<LocalDate, Day>> loadDays(LocalDate fromDate, LocalDate toDate) {
        Map<Long, Map<LocalDate, Day>> days = new HashMap<>();
        // All punches of the range are loaded for every student and grouped here; merge folds each
        // punch into the date's Day so far, e.g. IN 09:05, IN 08:55 and OUT 13:00 give Day(08:55,
        // 13:00).
        for (Attendance a : attendanceRepository.findByPunchDateBetween(fromDate, toDate)) {
            days.computeIfAbsent(a.getStudent().getId(), id -> new HashMap<>())
                    .merge(a.getPunchDate(), Day.of(a), Day::merge);
        }
        return days;
    }

    /** The batch's days as MON..SUN, upper-cased; empty when there is no batch or no days. */
    private Set<String> workingDays(Batch batch) {
        // A blank daysOfWeek is treated like having no batch.
        if (batch == null || !StringUtils.hasText(batch.getDaysOfWeek())) {
            return Set.of();
        }
        // Splitting on commas, trimming and upper-casing turns mon, Tue ,WED into MON, TUE and
        // WED; empty pieces from doubled or trailing commas are dropped.
        return Arrays.stream(batch.getDaysOfWeek().split(","))
                .map(day -> day.trim().toUpperCase(Locale.ROOT))
                .filter(StringUtils::hasText)
                .collect(Collectors.toSet());
    }

    private boolean isLate(Student student, Day day) {
        Batch batch = student.getBatch();
        // A batch without a start time never marks anyone late; only the time of day of the first
        // IN is compared.
        return batch != null && batch.getStartTime() != null
                && day.firstIn().toLocalTime().isAfter(batch.getStartTime());
    }

    private String batchName(Student student) {
        return student.getBatch() == null ? null : student.getBatch().getName();
    }

    private double percentage(int present, int working) {
        // Zero working days gives 0 instead of NaN; 2 of 3 gives 66.666… and rounds to 66.67.
        return working == 0 ? 0 : round2(present * 100.0 / working);
    }

    private double round2(double value) {
        // Rounds to two decimals by way of the value times 100: 7.456 becomes 745.6, rounds to
        // 746, then 7.46.
        return Math.round(value * 100) / 100.0;
    }

    /**
     * One student's date; either field may be null, since a date can hold only INs or only OUTs.
     */
    private record Day(LocalDateTime firstIn, LocalDateTime lastOut) {

        static final Day NONE = new Day(null, null);

        static Day of(Attendance a) {
            // Any type other than IN is treated as an OUT.
            return a.getAttendanceType() == AttendanceType.IN
                    ? new Day(a.getAttendanceTime(), null) : new Day(null, a.getAttendanceTime());
        }

        Day merge(Day other) {
            // A missing side takes the other's value, so the order in which punches are merged
            // does not change the result.
            return new Day(earlier(firstIn, other.firstIn), later(lastOut, other.lastOut));
        }

        /** Minutes from the first IN to the last OUT; null unless both exist and OUT is later. */
        Long minutes() {
            // toMinutes truncates: 09:00:00 to 09:59:59 gives 59.
            return firstIn != null && lastOut != null && lastOut.isAfter(firstIn)
                    ? Duration.between(firstIn, lastOut).toMinutes() : null;
        }

        private static LocalDateTime earlier(LocalDateTime a, LocalDateTime b) {
            // The non-null value wins when the other is null; both null gives null.
            return a == null ? b : b == null || a.isBefore(b) ? a : b;
        }

        private static LocalDateTime later(LocalDateTime a, LocalDateTime b) {
            return a == null ? b : b == null || a.isAfter(b) ? a : b;
        }
    }

    /**
     * Per-student totals produced by summarise and shaped into rows by the weekly and monthly
     * reports.
     */
    private record Summary(Student student, int working, int present, int late, long minutes) {
    }
}
