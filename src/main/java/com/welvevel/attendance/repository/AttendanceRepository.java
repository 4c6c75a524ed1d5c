package com.welvevel.attendance.repository;

import com.welvevel.attendance.entity.Attendance;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AttendanceRepository extends JpaRepository<Attendance, Long> {

    Optional<Attendance> findTopByStudent_IdOrderByAttendanceTimeDesc(Long studentId);

    /**
     * Every filter is optional: a null one matches all rows. Newest punch first. The casts type the
     * null dates, which PostgreSQL cannot infer from IS NULL alone.
     */
    @Query("""
            SELECT a FROM Attendance a
            WHERE (:studentId IS NULL OR a.student.id = :studentId)
              AND (:batchId IS NULL OR a.student.batch.id = :batchId)
              AND (CAST(:fromDate AS LocalDate) IS NULL OR a.punchDate >= :fromDate)
              AND (CAST(:toDate AS LocalDate) IS NULL OR a.punchDate <= :toDate)
            ORDER BY a.attendanceTime DESC
            """)
    Page<Attendance> search(Long studentId, Long batchId, LocalDate fromDate, LocalDate toDate, Pageable pageable);

    List<Attendance> findByPunchDateBetween(LocalDate fromDate, LocalDate toDate);
}
