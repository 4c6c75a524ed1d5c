/*
 * Spring Data CRUD for attendance log rows, with no custom queries.
 */
package com.welvevel.attendance.repository;

import com.welvevel.attendance.entity.AttendanceLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AttendanceLogRepository extends JpaRepository<AttendanceLog, Long> {
}
