package com.welvevel.attendance.service;

import com.welvevel.attendance.dto.attendance.AttendanceImportResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * Bulk attendance import. Every CSV row goes through the manual-punch path, so duplicate detection
 * applies to each row.
 */
public interface AttendanceImportService {

    /**
     * Process a CSV file upload and record each row as a manual punch.
     *
     * @param deviceCode Code of a registered import-source device
     * @param file       CSV file: studentId,attendanceType,attendanceTime
     * @return Import summary with per-row results
     */
    AttendanceImportResponse importFromCsv(String deviceCode, MultipartFile file);
}
