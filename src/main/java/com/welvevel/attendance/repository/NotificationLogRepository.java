/*
 * Spring Data access to notification logs: a duplicate check by student, message type and punch
 * date, a lookup by provider message id, and a filtered, paged list.
 */
package com.welvevel.attendance.repository;

import com.welvevel.attendance.entity.AttendanceType;
import com.welvevel.attendance.entity.NotificationLog;
import com.welvevel.attendance.entity.NotificationStatus;

import java.time.LocalDate;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface NotificationLogRepository extends JpaRepository<NotificationLog, Long> {

    /**
     * Returns true when the student already has a log of this message type whose linked attendance
     * falls on the given punch date.
     */
    boolean existsByStudent_IdAndMessageTypeAndAttendance_PunchDate(Long studentId, AttendanceType messageType,
                                                                   LocalDate punchDate);

    /**
     * The provider id column is unique, so at most one log matches.
     */
    Optional<NotificationLog> findByProviderMessageId(String providerMessageId);

    /** Both filters are optional: a null one matches all rows. Newest first. */
    @Query("""
            SELECT n FROM NotificationLog n
            WHERE (:studentId IS NULL OR n.student.id = :studentId)
              AND (:status IS NULL OR n.status = :status)
            ORDER BY n.id DESC
            """)
    Page<NotificationLog> search(Long studentId, NotificationStatus status, Pageable pageable);
}
