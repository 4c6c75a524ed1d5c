package com.welvevel.attendance.event;

/**
 * Published for every saved punch; carries only the id, so listeners load what they need.
 */
public record AttendanceRecordedEvent(Long attendanceId) {
}
