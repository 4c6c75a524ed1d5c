package com.welvevel.attendance.service;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.attendance.AttendanceResponse;
import com.welvevel.attendance.dto.attendance.ManualPunchRequest;
import com.welvevel.attendance.dto.attendance.PunchRequest;
import com.welvevel.attendance.dto.attendance.PunchResponse;

import java.time.LocalDate;

import org.springframework.data.domain.Pageable;

/**
 * Device punches need an active device and a matching key. Manual punches need only a known device
 * code. Both share the duplicate check and publish an attendance event.
 */
public interface AttendanceService {

    /** Process a punch from a device body (hardware integration), checking the device key. */
    PunchResponse recordPunch(PunchRequest request, String deviceKey);

    /** Record a manual punch. */
    PunchResponse recordManualPunch(ManualPunchRequest request);

    PageResponse<AttendanceResponse> search(Long studentId, Long batchId, LocalDate fromDate, LocalDate toDate,
                                            Pageable pageable);
}
