package com.welvevel.attendance.event;

import com.welvevel.attendance.service.NotificationService;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Sends the parent alert for each recorded punch. It runs after the punch has committed, so the
 * attendance row is visible, and on another thread, so a slow or failing WhatsApp call never
 * delays or fails the punch.
 */
@Component
@RequiredArgsConstructor
public class AttendanceNotificationListener {

    private final NotificationService notificationService;

    @Async
    @TransactionalEventListener
    public void onAttendanceRecorded(AttendanceRecordedEvent event) {
        notificationService.notifyAttendance(event.attendanceId());
    }
}
