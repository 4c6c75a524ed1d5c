/*
 * Drives the attendance endpoints end to end over HTTP: device punches authenticated by an
 * X-Device-Key header, manual punches by staff, CSV import and the listing, then checks the audit
 * entries those requests leave. Each test creates its own device and students through the
 * IntegrationTest helpers and reads ids and student codes back from the JSON responses. Device
 * arrays hold the code sent as deviceId at index 0, the key at index 1 and the value used in the
 * device URL at index 2.
 */
package com.welvevel.attendance;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.welvevel.attendance.entity.ProcessedStatus;
import com.welvevel.attendance.repository.AttendanceLogRepository;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

/** Device and manual punches, CSV import, history and the audit trail they leave. */
class AttendanceTest extends IntegrationTest {

    /**
     * Read directly to see rejected punches, which the API answers with errors but still logs.
     */
    @Autowired
    private AttendanceLogRepository attendanceLogRepository;

    @Test
    void devicePunchesAreRecordedDeduplicatedAndListed() throws Exception {
        String token = adminToken();
        String[] device = createDevice(token, "BIOMETRIC");
        ResultActions student = createStudent(token, unique("Punch"), null);
        long id = ((Number) read(student, "$.id")).longValue();
        String code = read(student, "$.studentCode");
        // A fixed punch date rather than today, so the audit search below must filter by creation
        // date, not punch date.
        LocalDate day = LocalDate.of(2026, 11, 3);

        punch(device, code, "IN", day + "T09:00:00").andExpect(jsonPath("$.message").value("Attendance Recorded Successfully"));
        // 45 seconds after the first IN with the same type, so it counts as a duplicate and adds
        // no attendance row.
        punch(device, code, "IN", day + "T09:00:45").andExpect(jsonPath("$.message").value("Duplicate punch ignored"));
        punch(device, code, "OUT", day + "T13:00:00").andExpect(status().isOk());
        // The next day's IN falls outside the listing range below.
        punch(device, code, "IN", day.plusDays(1) + "T09:00:00").andExpect(status().isOk());

        // Only that day's OUT and IN are listed, newest first, with the device named by its code.
        send(get("/api/attendance?studentId=" + id + "&fromDate=" + day + "&toDate=" + day), token, null)
                .andExpect(jsonPath("$.content[*].attendanceType", contains("OUT", "IN")))
                .andExpect(jsonPath("$.content[0].deviceCode").value(device[0]));
        // A punch updates the device's lastSeenAt.
        send(get("/api/devices/" + device[2]), token, null).andExpect(jsonPath("$.lastSeenAt").isNotEmpty());
        // Device calls are anonymous, so each of the three stored punches leaves one audit entry
        // under system; contains is exact, so the duplicate leaves none.
        send(get("/api/audit-logs?action=ATTENDANCE_RECORD&fromDate=" + LocalDate.now()), token, null)
                .andExpect(jsonPath("$.content[?(@.entityId == '" + code + "')].username", contains("system", "system", "system")));
    }

    @Test
    void rejectedPunchesAnswerTheirStatusAndAreLogged() throws Exception {
        String token = adminToken();
        String[] device = createDevice(token, "RFID");
        String code = read(createStudent(token, unique("Reject"), null), "$.studentCode");
        String time = LocalDateTime.now().minusDays(2).toString();

        // A wrong key and a missing header both give 401; an unknown device code with a valid key
        // gives 404.
        punch(new String[] {device[0], "wrong-key"}, code, "IN", time).andExpect(status().isUnauthorized());
        send(post("/api/attendance/punch"), null, Map.of("deviceId", device[0], "studentId", code,
                "attendanceType", "IN", "attendanceTime", time)).andExpect(status().isUnauthorized());
        punch(new String[] {"NO-SUCH-DEVICE", device[1]}, code, "IN", time).andExpect(status().isNotFound());
        String unknown = unique("GHOST");
        // An unknown student gives 404, yet the raw request is still kept in the attendance log
        // with REJECTED_UNKNOWN_STUDENT.
        punch(device, unknown, "IN", time).andExpect(status().isNotFound());
        assertThat(attendanceLogRepository.findAll()).anyMatch(log -> log.getRawPayload().contains(unknown)
                && log.getProcessedStatus() == ProcessedStatus.REJECTED_UNKNOWN_STUDENT);
        // Omitting attendanceTime fails validation with a 400 whose message has the form field:
        // message.
        send(post("/api/attendance/punch").header("X-Device-Key", device[1]), null, Map.of("deviceId", device[0],
                "studentId", code, "attendanceType", "IN")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("attendanceTime: attendanceTime is required"));
    }

    @Test
    void manualPunchWithoutTimeIsRecordedNowAndAudited() throws Exception {
        // A staff account makes the punch, so the audit entry carries that username instead of
        // system.
        String token = staffToken("staff-attendance");
        String[] device = createDevice(adminToken(), "FACE");
        ResultActions student = createStudent(token, unique("Manual"), null);
        long id = ((Number) read(student, "$.id")).longValue();
        String code = read(student, "$.studentCode");

        // No attendanceTime here: the manual endpoint uses the current time, so punchDate is
        // today.
        send(post("/api/attendance/manual"), token, Map.of("deviceId", device[0], "studentId", code,
                "attendanceType", "IN")).andExpect(jsonPath("$.status").value("success"));
        send(get("/api/attendance?studentId=" + id + "&fromDate=" + LocalDate.now()), token, null)
                .andExpect(jsonPath("$.content[0].punchDate").value(LocalDate.now().toString()));
        send(get("/api/audit-logs?action=ATTENDANCE_RECORD&entityType=STUDENT&fromDate=" + LocalDate.now() + "&toDate=" + LocalDate.now()),
                adminToken(), null)
                .andExpect(jsonPath("$.content[?(@.entityId == '" + code + "')].username").value("staff-attendance"))
                .andExpect(jsonPath("$.content[?(@.entityId == '" + code + "')].ipAddress").value("127.0.0.1"));
        // An upper bound of yesterday ends the range at today's midnight, so none of today's
        // entries match and the total is 0.
        send(get("/api/audit-logs?action=ATTENDANCE_RECORD&toDate=" + LocalDate.now().minusDays(1)), adminToken(), null)
                .andExpect(jsonPath("$.totalElements").value(0));
    }

    @Test
    void csvImportReportsEachRow() throws Exception {
        String token = staffToken("staff-attendance");
        String[] device = createDevice(adminToken(), "IMPORT");
        String first = read(createStudent(token, unique("Csv"), null), "$.studentCode");
        String second = read(createStudent(token, unique("Csv"), null), "$.studentCode");
        String csv = "studentId,attendanceType,attendanceTime\n"
                + first + ",,2026-10-05 09:00:00\n"
                + first + ",,2026-10-05 13:00:00\n"
                + second + ",in,05/10/2026 09:10:00\n"
                + second + ",IN,2026-10-05T09:10:30\n"
                + second + ",,yesterday\n"
                + "\n"
                + "ST9999,OUT,2026-10-05 13:00:00\n";
        // The blank line is skipped and not counted, giving six rows, but keeps its number, so the
        // last result is rowNumber 8; the near-repeat counts as DUPLICATE, not as an error.
        send(multipart("/api/attendance/import").file(new MockMultipartFile("file", "punches.csv", "text/csv",
                csv.getBytes())).param("deviceId", device[0]), token, null)
                .andExpect(jsonPath("$.totalRows").value(6))
                .andExpect(jsonPath("$.successCount").value(3))
                .andExpect(jsonPath("$.duplicateCount").value(1))
                .andExpect(jsonPath("$.errorCount").value(2))
                .andExpect(jsonPath("$.rows[*].status", contains("SUCCESS", "SUCCESS", "SUCCESS", "DUPLICATE",
                        "ERROR", "ERROR")))
                .andExpect(jsonPath("$.rows[5].rowNumber").value(8))
                .andExpect(jsonPath("$.rows[5].message").value("Unknown student: ST9999"));
        // The first student's two blank-type rows are stored as IN then OUT, listed newest first.
        send(get("/api/attendance?fromDate=2026-10-05&toDate=2026-10-05&size=100"), token, null)
                .andExpect(jsonPath("$.content[?(@.studentCode == '" + first + "')].attendanceType",
                        contains("OUT", "IN")));

        // An unregistered deviceId rejects the whole upload with 400 instead of reporting per row.
        send(multipart("/api/attendance/import").file(new MockMultipartFile("file", "p.csv", "text/csv",
                csv.getBytes())).param("deviceId", "NOT-REGISTERED"), token, null)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message", startsWith("Unknown device code: NOT-REGISTERED")));
    }
}
