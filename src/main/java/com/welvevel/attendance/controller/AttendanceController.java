/*
 * Binds and validates request data, hands each call to AttendanceService or, for file uploads,
 * AttendanceImportService, and wraps the result in a 200 response. The device punch endpoint has
 * no @PreAuthorize and instead passes the raw X-Device-Key header value to the service. The
 * manual, import and search endpoints need an authenticated user. No state is kept here between
 * calls.
 */
package com.welvevel.attendance.controller;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.attendance.AttendanceImportResponse;
import com.welvevel.attendance.dto.attendance.AttendanceResponse;
import com.welvevel.attendance.dto.attendance.ManualPunchRequest;
import com.welvevel.attendance.dto.attendance.PunchRequest;
import com.welvevel.attendance.dto.attendance.PunchResponse;
import com.welvevel.attendance.service.AttendanceImportService;
import com.welvevel.attendance.service.AttendanceService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDate;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Endpoints for device punches, manual punches, CSV import and attendance history.
 */
@RestController
@RequestMapping("/api/attendance")
@RequiredArgsConstructor
@Tag(name = "Attendance", description = "Attendance device punch integration and history")
public class AttendanceController {

    private final AttendanceService attendanceService;
    private final AttendanceImportService attendanceImportService;

    @PostMapping("/punch")
    @Operation(summary = "Record an IN/OUT punch from a face/biometric/RFID device. Requires X-Device-Key header.")
    public ResponseEntity<PunchResponse> punch(
            @Valid @RequestBody PunchRequest request,
            @RequestHeader(value = "X-Device-Key", required = false) String deviceKey) {
        return ResponseEntity.ok(attendanceService.recordPunch(request, deviceKey));
    }

    /**
     * Unlike /punch this takes no device key, because the caller's login stands in for it. The
     * body is validated before recordManualPunch runs.
     */
    @PostMapping("/manual")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Manually record an IN/OUT punch (e.g. device offline). Requires staff/admin login.")
    public ResponseEntity<PunchResponse> manualPunch(@Valid @RequestBody ManualPunchRequest request) {
        return ResponseEntity.ok(attendanceService.recordManualPunch(request));
    }

    /**
     * Expects multipart/form-data with a deviceId field and a file part. Both are required, so
     * Spring rejects a request missing either one before importFromCsv is called.
     */
    @PostMapping(value = "/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Bulk-import attendance from a CSV file exported from a third-party attendance platform")
    public ResponseEntity<AttendanceImportResponse> importCsv(
            @RequestParam String deviceId,
            @RequestParam MultipartFile file) {
        return ResponseEntity.ok(attendanceImportService.importFromCsv(deviceId, file));
    }

    /**
     * Every filter is optional and is passed through as null when absent. Dates use ISO
     * yyyy-MM-dd, and pages default to 20 rows unless page, size or sort parameters override that.
     */
    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List/search attendance records with pagination and filters")
    public ResponseEntity<PageResponse<AttendanceResponse>> search(
            @RequestParam(required = false) Long studentId,
            @RequestParam(required = false) Long batchId,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fromDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate toDate,
            @PageableDefault(size = 20) Pageable pageable) {
        return ResponseEntity.ok(attendanceService.search(studentId, batchId, fromDate, toDate, pageable));
    }
}
