/*
 * Reports one parent notification: the student, the WhatsApp number it went to, the message body,
 * delivery status, send and delivery times, and any failure reason.
 */
package com.welvevel.attendance.dto.notification;

import com.welvevel.attendance.entity.AttendanceType;
import com.welvevel.attendance.entity.NotificationStatus;

import java.time.LocalDateTime;

/**
 * messageType reuses AttendanceType, which links each message to the kind of punch it reports.
 */
public record NotificationLogResponse(
        Long id,
        String studentName,
        String studentCode,
        String parentWhatsappNumber,
        AttendanceType messageType,
        String messageBody,
        NotificationStatus status,
        LocalDateTime sentAt,
        LocalDateTime deliveredAt,
        String failedReason
) {
}
