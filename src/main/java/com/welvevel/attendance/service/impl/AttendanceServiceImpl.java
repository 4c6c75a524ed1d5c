/*
 * Records student attendance punches from two entry points and pages through saved records. A
 * device punch passes a chain of checks: the device must be known and active, its key must match
 * the stored hash, and the student must exist. Each failed check writes a rejected AttendanceLog
 * row and throws. Manual punches skip the active and key checks. Both paths share one dedupe test
 * against the student's latest punch. On success, saveAttendance writes the Attendance row, a
 * PROCESSED log row and an audit entry, and then an AttendanceRecordedEvent carries the new id to
 * listeners.
 */
package com.welvevel.attendance.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.attendance.AttendanceResponse;
import com.welvevel.attendance.dto.attendance.ManualPunchRequest;
import com.welvevel.attendance.dto.attendance.PunchRequest;
import com.welvevel.attendance.dto.attendance.PunchResponse;
import com.welvevel.attendance.entity.Attendance;
import com.welvevel.attendance.entity.AttendanceLog;
import com.welvevel.attendance.entity.AttendanceType;
import com.welvevel.attendance.entity.Device;
import com.welvevel.attendance.entity.ProcessedStatus;
import com.welvevel.attendance.entity.Student;
import com.welvevel.attendance.event.AttendanceRecordedEvent;
import com.welvevel.attendance.exception.ResourceNotFoundException;
import com.welvevel.attendance.repository.AttendanceLogRepository;
import com.welvevel.attendance.repository.AttendanceRepository;
import com.welvevel.attendance.repository.DeviceRepository;
import com.welvevel.attendance.repository.StudentRepository;
import com.welvevel.attendance.service.AttendanceService;
import com.welvevel.attendance.service.AuditService;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AttendanceServiceImpl implements AttendanceService {

    /** Punches of the same type within this window are treated as duplicates. */
    private static final Duration DUPLICATE_PUNCH_WINDOW = Duration.ofSeconds(60);

    private final AttendanceRepository attendanceRepository;
    private final AttendanceLogRepository attendanceLogRepository;
    private final DeviceRepository deviceRepository;
    private final StudentRepository studentRepository;
    private final PasswordEncoder passwordEncoder;
    private final ApplicationEventPublisher eventPublisher;
    private final ObjectMapper objectMapper;
    private final AuditService auditService;

    // ------------------------------------------------------------------ PUNCH

    @Override
    // The rejections below still commit, so that their log entries are kept.
    @Transactional(noRollbackFor = {ResourceNotFoundException.class, BadCredentialsException.class})
    public PunchResponse recordPunch(PunchRequest request, String deviceKey) {
        // The request is serialized before any check, so every rejected punch still keeps the full
        // request body in its log row.
        String rawPayload = toJson(request);

        Device device = deviceRepository.findByDeviceCode(request.deviceId()).orElse(null);
        if (device == null || !device.isActive()) {
            logRejected(null, rawPayload, ProcessedStatus.REJECTED_UNKNOWN_DEVICE,
                    "Unknown or inactive device: " + request.deviceId());
            throw new ResourceNotFoundException("Unknown or inactive device: " + request.deviceId());
        }

        // A null key is rejected before the encoder is called. The key is checked against the
        // stored hash with passwordEncoder.matches. A bad key is logged with the same status as an
        // unknown device, and only the error message tells the two cases apart.
        if (deviceKey == null || !passwordEncoder.matches(deviceKey, device.getDeviceKey())) {
            logRejected(null, rawPayload, ProcessedStatus.REJECTED_UNKNOWN_DEVICE, "Invalid device key");
            throw new BadCredentialsException("Invalid device key");
        }

        // The student is looked up only after the device is authenticated. Rejections up to this
        // point do not update the device's lastSeenAt.
        Student student = studentRepository.findByStudentCode(request.studentId()).orElse(null);
        if (student == null) {
            logRejected(null, rawPayload, ProcessedStatus.REJECTED_UNKNOWN_STUDENT,
                    "Unknown student: " + request.studentId());
            throw new ResourceNotFoundException("Unknown student: " + request.studentId());
        }

        // Record heartbeat
        device.setLastSeenAt(LocalDateTime.now());
        // The heartbeat is saved before the dedupe check, so duplicate punches still refresh
        // lastSeenAt.
        deviceRepository.save(device);

        // A duplicate returns normally rather than throwing. It writes a REJECTED_DUPLICATE log
        // row, and no attendance row or event is created.
        if (isDuplicate(student.getId(), request.attendanceType(), request.attendanceTime())) {
            logRejected(null, rawPayload, ProcessedStatus.REJECTED_DUPLICATE,
                    "Duplicate punch within dedupe window");
            return PunchResponse.duplicate();
        }

        Attendance attendance = saveAttendance(student, device, request.attendanceType(),
                request.attendanceTime(), rawPayload);

        // Let listeners (e.g. notifications) react to the new attendance record.
        eventPublisher.publishEvent(new AttendanceRecordedEvent(attendance.getId()));

        // Reached only after the attendance row, its log row and the audit entry have been saved
        // and the event has been published.
        return PunchResponse.success();
    }

    // ----------------------------------------------------------------- MANUAL

    @Override
    @Transactional
    public PunchResponse recordManualPunch(ManualPunchRequest request) {
        // Unlike recordPunch, an unknown device or student throws here without writing a log row,
        // and the device's active flag and key are not checked.
        Device device = deviceRepository.findByDeviceCode(request.deviceId())
                .orElseThrow(() -> new ResourceNotFoundException("Unknown device: " + request.deviceId()));

        Student student = studentRepository.findByStudentCode(request.studentId())
                .orElseThrow(() -> new ResourceNotFoundException("Unknown student: " + request.studentId()));

        // With no time given, the punch is stamped with the server's current time, and that
        // resolved time is used for both dedupe and storage.
        LocalDateTime attendanceTime =
                request.attendanceTime() != null ? request.attendanceTime() : LocalDateTime.now();
        String rawPayload = toJson(request);

        if (isDuplicate(student.getId(), request.attendanceType(), attendanceTime)) {
            logRejected(null, rawPayload, ProcessedStatus.REJECTED_DUPLICATE,
                    "Duplicate punch within dedupe window");
            return PunchResponse.duplicate();
        }

        Attendance attendance = saveAttendance(student, device, request.attendanceType(),
                attendanceTime, rawPayload);
        eventPublisher.publishEvent(new AttendanceRecordedEvent(attendance.getId()));
        return PunchResponse.success();
    }

    @Override
    @Transactional(readOnly = true)
    public PageResponse<AttendanceResponse> search(Long studentId, Long batchId, LocalDate fromDate,
                                                   LocalDate toDate, Pageable pageable) {
        // page.map calls toResponse inside this read-only transaction, which is where each
        // record's student and device are read.
        Page<Attendance> page = attendanceRepository.search(studentId, batchId, fromDate, toDate, pageable);
        return PageResponse.from(page.map(this::toResponse));
    }

    // ------------------------------------------------------------ INTERNALS

    /** True when the student's most recent punch has the same type and falls within the dedupe window. */
    private boolean isDuplicate(Long studentId, AttendanceType type, LocalDateTime time) {
        // Only the single latest punch, by attendanceTime, is compared. abs() treats earlier and
        // later times alike, and <= makes the boundary inclusive. Example: with a last IN at
        // 10:00:00, a new IN at 10:01:00 (60 s) is a duplicate, but one at 10:01:01 is not. An OUT
        // at 10:00:30 is never a duplicate of that IN.
        return attendanceRepository.findTopByStudent_IdOrderByAttendanceTimeDesc(studentId)
                .filter(last -> last.getAttendanceType() == type)
                .filter(last -> Duration.between(last.getAttendanceTime(), time).abs()
                        .compareTo(DUPLICATE_PUNCH_WINDOW) <= 0)
                .isPresent();
    }

    private Attendance saveAttendance(Student student, Device device, AttendanceType type,
                                      LocalDateTime time, String rawPayload) {
        // punchDate is the calendar date of the punch time itself, not the date when the record is
        // saved.
        Attendance attendance = Attendance.builder()
                .student(student).device(device)
                .attendanceType(type).attendanceTime(time)
                .punchDate(time.toLocalDate())
                .build();
        // The attendance row is saved first so that the log row below refers to the persisted
        // record.
        attendance = attendanceRepository.save(attendance);

        AttendanceLog attendanceLog = AttendanceLog.builder()
                .attendance(attendance).rawPayload(rawPayload)
                .processedStatus(ProcessedStatus.PROCESSED)
                .build();
        attendanceLogRepository.save(attendanceLog);

        // The audit entry is written from within the calling punch method's transaction, and its
        // details name the type, the device code and the punch time.
        auditService.record("ATTENDANCE_RECORD", "STUDENT", student.getStudentCode(),
                type + " punch via " + device.getDeviceCode() + " at " + time);
        return attendance;
    }

    /**
     * Every caller in this class passes null for attendance, so rejected log rows are never linked
     * to an attendance record.
     */
    private void logRejected(Attendance attendance, String rawPayload, ProcessedStatus status, String errorMessage) {
        AttendanceLog attendanceLog = AttendanceLog.builder()
                .attendance(attendance).rawPayload(rawPayload)
                .processedStatus(status).errorMessage(errorMessage)
                .build();
        attendanceLogRepository.save(attendanceLog);
    }

    /**
     * If serialization fails, this falls back to String.valueOf, so a payload that cannot be
     * serialized never blocks recording or rejection.
     */
    private String toJson(Object payload) {
        try {
            return objectMapper.writeValueAsString(payload);
        } catch (Exception ex) {
            return String.valueOf(payload);
        }
    }

    /**
     * The batch name is null when the student has no batch; the device is read without a null
     * check.
     */
    private AttendanceResponse toResponse(Attendance attendance) {
        Student student = attendance.getStudent();
        Device device = attendance.getDevice();
        return new AttendanceResponse(
                attendance.getId(), student.getId(), student.getStudentCode(), student.getFullName(),
                student.getBatch() == null ? null : student.getBatch().getName(),
                device.getDeviceCode(), device.getDeviceName(),
                attendance.getAttendanceType(), attendance.getAttendanceTime(), attendance.getPunchDate());
    }
}
