package com.welvevel.attendance.service;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.notification.NotificationLogResponse;
import com.welvevel.attendance.entity.NotificationStatus;

import org.springframework.data.domain.Pageable;

public interface NotificationService {

    /** Queue parent notifications for a saved attendance record. */
    void notifyAttendance(Long attendanceId);

    PageResponse<NotificationLogResponse> search(Long studentId, NotificationStatus status, Pageable pageable);

    /** Update the delivery state of a sent message. */
    void updateDeliveryStatus(String providerMessageId, NotificationStatus status, String errorMessage);
}
