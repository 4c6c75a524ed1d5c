/*
 * Sends a WhatsApp message to a student's parent for an attendance record, keeps a NotificationLog
 * of each attempt, and updates those logs from later delivery reports. notifyAttendance passes a
 * chain of early exits before calling the provider: the feature switch, a missing attendance, an
 * existing log for the same day and type, and no parent number. Every exit after the attendance
 * lookup records an audit entry. A successful send stores the provider's message id, which
 * updateDeliveryStatus later uses to find the log and set its outcome. search pages the logs as
 * NotificationLogResponse records.
 */
package com.welvevel.attendance.service.impl;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.notification.NotificationLogResponse;
import com.welvevel.attendance.entity.Attendance;
import com.welvevel.attendance.entity.AttendanceType;
import com.welvevel.attendance.entity.NotificationLog;
import com.welvevel.attendance.entity.NotificationStatus;
import com.welvevel.attendance.entity.Parent;
import com.welvevel.attendance.entity.Student;
import com.welvevel.attendance.repository.AttendanceRepository;
import com.welvevel.attendance.repository.NotificationLogRepository;
import com.welvevel.attendance.repository.ParentRepository;
import com.welvevel.attendance.service.AppSettingService;
import com.welvevel.attendance.service.AuditService;
import com.welvevel.attendance.service.NotificationService;
import com.welvevel.attendance.whatsapp.WhatsAppProvider;
import com.welvevel.attendance.whatsapp.WhatsAppSendResult;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
@Slf4j
public class NotificationServiceImpl implements NotificationService {

    /**
     * Used both in the stored message body and as template parameters; TIME_FORMAT gives 12-hour
     * time, so 14:05 becomes "02:05 PM", with the AM/PM text depending on the default locale.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("hh:mm a");

    private final AttendanceRepository attendanceRepository;
    private final ParentRepository parentRepository;
    private final NotificationLogRepository notificationLogRepository;
    private final WhatsAppProvider whatsAppProvider;
    private final AuditService auditService;
    private final AppSettingService appSettingService;

    @Override
    @Transactional
    public void notifyAttendance(Long attendanceId) {
        // Notifications stay off unless the setting reads "true" in any letter case; a missing
        // setting defaults to "false", so nothing is sent until it is enabled.
        if (!"true".equalsIgnoreCase(appSettingService.getValue("whatsapp.enabled", "false"))) {
            log.debug("WhatsApp notifications are disabled in system settings; skipping attendanceId={}", attendanceId);
            return;
        }

        // A missing attendance is logged and ignored instead of thrown, so the caller does not
        // fail because of it.
        Attendance attendance = attendanceRepository.findById(attendanceId).orElse(null);
        if (attendance == null) {
            log.warn("Attendance {} not found when attempting to send notification", attendanceId);
            return;
        }

        Student student = attendance.getStudent();

        // Once a log exists for this student, attendance type and punch date, later calls are
        // skipped. So a second IN punch on the same day sends nothing, while the first OUT punch
        // that day still proceeds.
        if (notificationLogRepository.existsByStudent_IdAndMessageTypeAndAttendance_PunchDate(
                student.getId(), attendance.getAttendanceType(), attendance.getPunchDate())) {
            log.info("A {} notification was already sent for student {} on {} - skipping",
                    attendance.getAttendanceType(), student.getStudentCode(), attendance.getPunchDate());
            // Skips are audited under the same NOTIFICATION_SENT action; only the detail text
            // tells them apart.
            auditService.record("NOTIFICATION_SENT", "STUDENT", student.getStudentCode(),
                    attendance.getAttendanceType() + " notification SKIPPED (one per day already sent)");
            return;
        }
        // The parent is looked up only after the duplicate check; a missing parent is tolerated
        // here and handled below.
        Parent parent = parentRepository.findByStudentId(student.getId()).orElse(null);

        String dateStr = attendance.getAttendanceTime().format(DATE_FORMAT);
        String timeStr = attendance.getAttendanceTime().format(TIME_FORMAT);

        NotificationLog notificationLog = NotificationLog.builder()
                .student(student)
                .attendance(attendance)
                .parentWhatsappNumber(parent != null ? parent.getParentWhatsappNumber() : "")
                .messageType(attendance.getAttendanceType())
                .messageBody(buildMessageBody(student.getFullName(), attendance.getAttendanceType(), dateStr, timeStr))
                .status(NotificationStatus.PENDING)
                .build();

        // A missing parent and a blank number both end as a FAILED log without any provider call.
        if (parent == null || !StringUtils.hasText(parent.getParentWhatsappNumber())) {
            notificationLog.setStatus(NotificationStatus.FAILED);
            notificationLog.setFailedReason("No parent WhatsApp number on file");
            notificationLogRepository.save(notificationLog);
            auditService.record("NOTIFICATION_SENT", "STUDENT", student.getStudentCode(),
                    notificationLog.getMessageType() + " notification FAILED: " + notificationLog.getFailedReason());
            return;
        }

        // Any type other than IN uses the checkout template, and each template name can be
        // overridden in settings.
        String templateName = attendance.getAttendanceType() == AttendanceType.IN
                ? appSettingService.getValue("whatsapp.template_in", "student_checkin")
                : appSettingService.getValue("whatsapp.template_out", "student_checkout");
        WhatsAppSendResult result = whatsAppProvider.sendTemplateMessage(
                normalizeNumber(parent.getParentWhatsappNumber()),
                templateName,
                List.of(student.getFullName(), dateStr, timeStr)
        );

        // On success the provider message id is kept so that updateDeliveryStatus can match later
        // reports; on failure the provider's error text becomes the reason.
        if (result.success()) {
            notificationLog.setStatus(NotificationStatus.SENT);
            notificationLog.setSentAt(LocalDateTime.now());
            notificationLog.setProviderMessageId(result.providerMessageId());
        } else {
            notificationLog.setStatus(NotificationStatus.FAILED);
            notificationLog.setFailedReason(result.errorMessage());
        }
        // Saved only after the send, so the stored status is the provider's answer; this method
        // never persists a log in the PENDING state.
        notificationLogRepository.save(notificationLog);
        auditService.record("NOTIFICATION_SENT", "STUDENT", student.getStudentCode(),
                notificationLog.getMessageType() + " notification " + notificationLog.getStatus());
    }

    @Override
    @Transactional(readOnly = true)
    public PageResponse<NotificationLogResponse> search(Long studentId, NotificationStatus status, Pageable pageable) {
        Page<NotificationLog> page = notificationLogRepository.search(studentId, status, pageable);
        return PageResponse.from(page.map(this::toResponse));
    }

    @Override
    @Transactional
    public void updateDeliveryStatus(String providerMessageId, NotificationStatus status, String failedReason) {
        // Reports for unknown message ids are ignored without error. Any status is applied, but
        // only DELIVERED stamps deliveredAt and only FAILED records the reason, so failedReason is
        // dropped for other statuses.
        notificationLogRepository.findByProviderMessageId(providerMessageId).ifPresent(notificationLog -> {
            notificationLog.setStatus(status);
            if (status == NotificationStatus.DELIVERED) {
                notificationLog.setDeliveredAt(LocalDateTime.now());
            } else if (status == NotificationStatus.FAILED) {
                notificationLog.setFailedReason(failedReason);
            }
            notificationLogRepository.save(notificationLog);
        });
    }

    private String buildMessageBody(String studentName, AttendanceType type, String date, String time) {
        if (type == AttendanceType.IN) {
            return "Dear Parent,\n\nYour child " + studentName + " has arrived at Northfield Tutorials on "
                    + date + " at " + time + ".\n\nThank You,\nNorthfield Tutorials";
        }
        return "Dear Parent,\n\nYour child " + studentName + " has left Northfield Tutorials on "
                + date + " at " + time + ".\n\nThank You,\nNorthfield Tutorials";
    }

    /**
     * Strips everything but digits, then prefixes "91" to 10-digit numbers that start with 6 to 9.
     * For example, "98765-00000" becomes "919876500000". Input with 12 digits, or 10 digits
     * starting with 5, passes through unchanged, and input with no digits yields an empty string.
     */
    private String normalizeNumber(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() == 10 && digits.charAt(0) >= '6') {
            return "91" + digits;
        }
        return digits;
    }

    /**
     * Reads the name and code through the log's student, so every log mapped here must reference a
     * student.
     */
    private NotificationLogResponse toResponse(NotificationLog n) {
        return new NotificationLogResponse(
                n.getId(),
                n.getStudent().getFullName(),
                n.getStudent().getStudentCode(),
                n.getParentWhatsappNumber(),
                n.getMessageType(),
                n.getMessageBody(),
                n.getStatus(),
                n.getSentAt(),
                n.getDeliveredAt(),
                n.getFailedReason()
        );
    }
}
