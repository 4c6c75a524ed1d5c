/*
 * Checks the daily, weekly and monthly reports and the CSV, Excel and PDF exports over one fixed
 * week of manual punches. recordAWeek runs before every test and creates a fresh batch, students,
 * device and punches, so each test queries its own batchId. Each expected figure comes from the
 * punch table in recordAWeek and the batch's Monday to Friday days.
 */
package com.welvevel.attendance;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One batch (MON-FRI from 09:00) with two students, over the week of Monday 2 November 2026, and
 * a student without a batch, for whom every date is a working day.
 */
class ReportTest extends IntegrationTest {

    /**
     * Monday 2 to Sunday 8 November 2026: seven dates, five of which are batch days.
     */
    private static final String WEEK = "fromDate=2026-11-02&toDate=2026-11-08";

    private String token;
    private long batchId;
    private String late;
    private String punctual;
    private long loneId;

    @BeforeEach
    void recordAWeek() throws Exception {
        token = staffToken("staff-reports");
        // The days include a space and a lowercase "tue", and the working-day counts of 5 below
        // show they are read as five weekdays.
        batchId = createBatch(token, createCourse(token), "09:00", "MON, tue,WED,THU,FRI");
        late = read(createStudent(token, "Late Lata", batchId), "$.studentCode");
        punctual = read(createStudent(token, "Punctual Pia", batchId), "$.studentCode");
        // This third student is set INACTIVE, and the reports listing only two names show inactive
        // students are left out.
        long inactive = ((Number) read(createStudent(token, "Gone Gita", batchId), "$.id")).longValue();
        send(put("/api/students/" + inactive), token, Map.of("fullName", "Gone Gita", "admissionDate", "2026-06-01",
                "batchId", batchId, "status", "INACTIVE", "parentName", "P", "parentWhatsappNumber", "9876543210"));
        loneId = ((Number) read(createStudent(token, "Lone Lina", null), "$.id")).longValue();
        String lone = read(send(get("/api/students/" + loneId), token, null), "$.studentCode");
        // The device is created with an admin token because STAFF gets 403 on devices. Only its
        // code is used, since manual entries go through the STAFF bearer token.
        String device = createDevice(adminToken(), "IMPORT")[0];

        // Late Lata on 2 Nov: first IN 08:55 and last OUT 12:55 give 240 min. On 3 Nov, 09:10 is
        // after the 09:00 start, so LATE, and the day lasts 120 min. On 4 Nov there is an IN only,
        // and 7 Nov is a Saturday.
        String[][] punches = {
                {late, "IN", "2026-11-02T08:55"}, {late, "IN", "2026-11-02T10:00"},
                {late, "OUT", "2026-11-02T12:00"}, {late, "OUT", "2026-11-02T12:55"},
                {late, "IN", "2026-11-03T09:10"}, {late, "OUT", "2026-11-03T11:10"},
                {late, "IN", "2026-11-04T08:50"},
                {late, "IN", "2026-11-07T10:00"}, {late, "OUT", "2026-11-07T11:00"},
                {punctual, "IN", "2026-11-02T09:00"},
                {lone, "IN", "2026-11-08T09:30"}};
        for (String[] p : punches) {
            send(post("/api/attendance/manual"), token, Map.of("deviceId", device, "studentId", p[0],
                    "attendanceType", p[1], "attendanceTime", p[2] + ":00")).andExpect(status().isOk());
        }
    }

    @Test
    void dailyReportGivesFirstInLastOutDurationAndStatus() throws Exception {
        // Punctual Pia has only an IN, so there is no duration and isEmpty matches the null value.
        send(get("/api/reports/daily?date=2026-11-02&batchId=" + batchId), token, null)
                .andExpect(jsonPath("$[*].studentName", contains("Late Lata", "Punctual Pia")))
                .andExpect(jsonPath("$[0].inTime").value("2026-11-02T08:55:00"))
                .andExpect(jsonPath("$[0].outTime").value("2026-11-02T12:55:00"))
                .andExpect(jsonPath("$[0].totalDurationMinutes").value(240))
                .andExpect(jsonPath("$[*].status", contains("PRESENT", "PRESENT")))
                .andExpect(jsonPath("$[1].totalDurationMinutes").isEmpty());
        // On 3 Nov Late Lata came at 09:10, so she is LATE, and Punctual Pia has no punch, so she
        // is ABSENT.
        send(get("/api/reports/daily?date=2026-11-03&batchId=" + batchId), token, null)
                .andExpect(jsonPath("$[*].status", contains("LATE", "ABSENT")))
                .andExpect(jsonPath("$[0].totalDurationMinutes").value(120));
    }

    @Test
    void weeklyAndMonthlyCountOnlyWorkingDays() throws Exception {
        // Late Lata is present on 2, 3 and 4 Nov (the Saturday does not count), so 3 of 5 days is
        // 60.0 and the late 3 Nov still counts as present. Punctual Pia has 1 of 5 days, which is
        // 20.0.
        send(get("/api/reports/weekly?" + WEEK + "&batchId=" + batchId), token, null)
                .andExpect(jsonPath("$[*].workingDays", contains(5, 5)))
                .andExpect(jsonPath("$[*].presentDays", contains(3, 1)))
                .andExpect(jsonPath("$[*].absentDays", contains(2, 4)))
                .andExpect(jsonPath("$[*].lateEntries", contains(1, 0)))
                .andExpect(jsonPath("$[*].attendancePercentage", contains(60.0, 20.0)));
        // 240 + 120 minutes plus the Saturday's 60 minutes make 420 min, or 7.0 hours, so hours
        // include non-working days. 4 Nov adds nothing because it has no OUT.
        send(get("/api/reports/monthly?" + WEEK + "&batchId=" + batchId), token, null)
                .andExpect(jsonPath("$[*].totalHoursSpent", contains(7.0, 0.0)));
        // A student without a batch works all seven days, and one present day gives 1/7 = 14.2857,
        // shown rounded to 14.29.
        send(get("/api/reports/weekly?" + WEEK + "&studentId=" + loneId), token, null)
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].workingDays").value(7))
                .andExpect(jsonPath("$[0].attendancePercentage").value(14.29));
        // A from date after the to date is a 400.
        send(get("/api/reports/monthly?fromDate=2026-11-08&toDate=2026-11-02"), token, null)
                .andExpect(status().isBadRequest());
    }

    @Test
    void exportsHoldTheSameRowsInEachFormat() throws Exception {
        // The format values are sent as "csv", "EXCEL" and "pdf", and all three are accepted
        // whatever their case.
        String url = "/api/reports/weekly/export?" + WEEK + "&batchId=" + batchId + "&format=";
        String csv = send(get(url + "csv"), token, null)
                .andExpect(header().string("Content-Disposition",
                        "attachment; filename=\"weekly-attendance-2026-11-02-to-2026-11-08.csv\""))
                .andReturn().getResponse().getContentAsString();
        // Rows are split on CRLF, and String.split drops the trailing empty string, so exactly
        // three lines are compared.
        assertThat(csv.split("\r\n")).containsExactly(
                "Student Code,Student Name,Batch,Working Days,Present Days,Absent Days,Late Entries,Attendance %",
                late + ",Late Lata," + batchName() + ",5,3,2,1,60.0",
                punctual + ",Punctual Pia," + batchName() + ",5,1,4,0,20.0");

        byte[] xlsx = send(get(url + "EXCEL"), token, null).andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 holds the title, row 1 the bold header and data starts at row 2; column 7 is
            // the numeric attendance percentage, 20.0 for Punctual Pia.
            assertThat(sheet.getRow(0).getCell(0).getStringCellValue()).startsWith("Weekly Attendance Report");
            assertThat(workbook.getFontAt(sheet.getRow(1).getCell(0).getCellStyle().getFontIndex()).getBold()).isTrue();
            assertThat(sheet.getRow(2).getCell(0).getStringCellValue()).isEqualTo(late);
            assertThat(sheet.getRow(3).getCell(7).getNumericCellValue()).isEqualTo(20.0);
        }

        byte[] pdf = send(get(url + "pdf"), token, null).andReturn().getResponse().getContentAsByteArray();
        // Only the text of page 1 is checked.
        String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
        assertThat(text).contains("Weekly Attendance Report", late, "Punctual Pia", "60.0");

        send(get(url + "xml"), token, null).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Unsupported export format: xml. Use csv, excel or pdf."));
    }

    /**
     * createBatch gives the batch a generated unique name, so the name is read back for the
     * expected CSV rows.
     */
    private String batchName() throws Exception {
        return read(send(get("/api/batches/" + batchId), token, null), "$.name");
    }
}
