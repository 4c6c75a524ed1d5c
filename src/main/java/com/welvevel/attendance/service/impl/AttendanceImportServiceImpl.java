/*
 * Turns an uploaded CSV into manual punches one row at a time and returns a result for every row,
 * along with totals counted by status. importFromCsv checks the device code and the file, discards
 * the header, and passes each non-blank line to processRow. processRow splits the columns, parses
 * the time against several formats, resolves the punch type and calls
 * AttendanceService.recordManualPunch. A failing row is caught and reported, so later rows still
 * run. When the type column is blank, a map shared across the whole file counts each student's
 * blank-type rows per day so that IN and OUT alternate.
 */
package com.welvevel.attendance.service.impl;

import com.welvevel.attendance.dto.attendance.AttendanceImportResponse;
import com.welvevel.attendance.dto.attendance.AttendanceImportRowResult;
import com.welvevel.attendance.dto.attendance.ManualPunchRequest;
import com.welvevel.attendance.dto.attendance.PunchResponse;
import com.welvevel.attendance.entity.AttendanceType;
import com.welvevel.attendance.exception.BadRequestException;
import com.welvevel.attendance.repository.DeviceRepository;
import com.welvevel.attendance.service.AttendanceImportService;
import com.welvevel.attendance.service.AttendanceService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@RequiredArgsConstructor
public class AttendanceImportServiceImpl implements AttendanceImportService {

    /**
     * Supported date-time formats for the attendanceTime CSV column.
     * Tried in order — the first match wins.
     */
    private static final DateTimeFormatter[] TIME_FORMATS = {
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
            DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"),
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"),
    };

    private final AttendanceService attendanceService;
    private final DeviceRepository deviceRepository;

    @Override
    public AttendanceImportResponse importFromCsv(String deviceCode, MultipartFile file) {
        // Validate the import device exists
        if (deviceRepository.findByDeviceCode(deviceCode).isEmpty()) {
            // Only the device's existence is checked here; its active flag is not read.
            throw new BadRequestException(
                    "Unknown device code: " + deviceCode
                            + ". Register an import-source device on the Devices page first.");
        }

        // This check runs after the device lookup, so an unknown device code is reported even when
        // no file was sent.
        if (file == null || file.isEmpty()) throw new BadRequestException("No file uploaded");

        List<AttendanceImportRowResult> results = new ArrayList<>();
        // Per-student, per-day punch counter so we alternate IN / OUT automatically
        Map<String, Integer> dailyPunchCount = new HashMap<>();

        // Row numbers count physical lines, header included. The first data line is therefore row
        // 2, and skipped blank lines still advance the count.
        int rowNumber = 1; // header is row 1

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {

            // The first line is always discarded, so a header row is required; without one, the
            // first data row is never imported.
            String line = reader.readLine(); // skip header line
            while ((line = reader.readLine()) != null) {
                rowNumber++;
                if (line.isBlank()) continue;

                // The same counter map is passed to every row, so the IN/OUT alternation follows
                // the file's order, not the order of the punch times.
                AttendanceImportRowResult rowResult = processRow(rowNumber, line, deviceCode, dailyPunchCount);
                results.add(rowResult);
            }

        } catch (IOException ex) {
            throw new BadRequestException("Could not read the uploaded file: " + ex.getMessage());
        }

        // The total is results.size(), so blank lines are excluded from it; a row whose status is
        // none of the three strings counts only toward the total.
        long success = results.stream().filter(r -> "SUCCESS".equals(r.status())).count();
        long duplicate = results.stream().filter(r -> "DUPLICATE".equals(r.status())).count();
        long error = results.stream().filter(r -> "ERROR".equals(r.status())).count();

        return new AttendanceImportResponse(results.size(), (int) success, (int) duplicate, (int) error, results);
    }

    private AttendanceImportRowResult processRow(int rowNumber, String line, String deviceCode,
                                                  Map<String, Integer> dailyPunchCount) {
        // Columns: studentId, [attendanceType], attendanceTime
        String[] cols = line.split(",", -1);

        // split with limit -1 keeps empty fields, and missing columns default to "". For example,
        // "S1,IN" gives an empty timeRaw and fails with the attendanceTime error. Columns after
        // the third are ignored.
        String studentId = cols.length > 0 ? cols[0].trim() : "";
        String typeRaw   = cols.length > 1 ? cols[1].trim() : "";
        String timeRaw   = cols.length > 2 ? cols[2].trim() : "";

        if (studentId.isEmpty()) {
            return AttendanceImportRowResult.error(rowNumber, studentId, "studentId column is empty");
        }

        if (timeRaw.isEmpty()) {
            return AttendanceImportRowResult.error(rowNumber, studentId, "attendanceTime column is empty");
        }

        LocalDateTime attendanceTime;
        try {
            attendanceTime = parseTime(timeRaw);
        } catch (DateTimeParseException ex) {
            return AttendanceImportRowResult.error(rowNumber, studentId,
                    "Could not parse attendanceTime '" + timeRaw + "' - use yyyy-MM-dd HH:mm:ss");
        }

        AttendanceType type;
        if (typeRaw.isEmpty()) {
            // Auto-alternate: 1st punch of the day = IN, 2nd = OUT, 3rd = IN, …
            type = nextAlternatingType(dailyPunchCount, studentId, attendanceTime.toLocalDate());
        } else {
            try {
                // Upper-casing lets "in" or "Out" match. Any text that is not an AttendanceType
                // constant is caught below and reported as an error.
                type = AttendanceType.valueOf(typeRaw.toUpperCase());
            } catch (IllegalArgumentException ex) {
                return AttendanceImportRowResult.error(rowNumber, studentId,
                        "attendanceType must be IN, OUT, or blank - got '" + typeRaw + "'");
            }
        }

        try {
            PunchResponse response = attendanceService.recordManualPunch(
                    new ManualPunchRequest(deviceCode, studentId, type, attendanceTime));

            // recordManualPunch returns PunchResponse.duplicate() instead of throwing. This check
            // relies on that response's message containing "duplicate", in any case; without a
            // match, the row is counted as a success.
            if (response.message().toLowerCase().contains("duplicate")) {
                return AttendanceImportRowResult.duplicate(rowNumber, studentId);
            }
            return AttendanceImportRowResult.success(rowNumber, studentId);

        } catch (Exception ex) {
            // Any exception, such as ResourceNotFoundException for an unknown student code,
            // becomes an ERROR row carrying the exception's message.
            log.warn("Import row {} failed for student {}: {}", rowNumber, studentId, ex.getMessage());
            return AttendanceImportRowResult.error(rowNumber, studentId, ex.getMessage());
        }
    }

    /**
     * Returns IN on odd daily punches, OUT on even daily punches.
     * Keys are "studentId|yyyy-MM-dd".
     */
    private AttendanceType nextAlternatingType(Map<String, Integer> dailyPunchCount,
                                               String studentId, LocalDate day) {
        // The key joins the student code and the ISO date. Only blank-type rows advance the count,
        // and the count rises even if the punch then fails or is a duplicate. Example: the third
        // blank-type row for one student on one day gives count 3, which is odd, so the type is
        // IN.
        String key = studentId + "|" + day;
        int count = dailyPunchCount.getOrDefault(key, 0) + 1;
        dailyPunchCount.put(key, count);
        return (count % 2 == 1) ? AttendanceType.IN : AttendanceType.OUT;
    }

    private LocalDateTime parseTime(String raw) {
        for (DateTimeFormatter fmt : TIME_FORMATS) {
            try {
                return LocalDateTime.parse(raw, fmt);
            } catch (DateTimeParseException ignored) {
                // try next format
            }
        }
        // Thrown only after all four patterns have failed; processRow catches it and reports the
        // row as an error.
        throw new DateTimeParseException("Unparseable time", raw, 0);
    }
}
