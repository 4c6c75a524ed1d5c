package com.welvevel.attendance.repository;

import com.welvevel.attendance.entity.AuditLog;

import java.time.LocalDateTime;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AuditLogRepository extends JpaRepository<AuditLog, Long> {

    /**
     * Every filter is optional; from is inclusive and to exclusive. Newest first. The casts type the
     * null times, which PostgreSQL cannot infer from IS NULL alone.
     */
    @Query("""
            SELECT a FROM AuditLog a
            WHERE (:action IS NULL OR a.action = :action)
              AND (:entityType IS NULL OR a.entityType = :entityType)
              AND (CAST(:from AS LocalDateTime) IS NULL OR a.createdAt >= :from)
              AND (CAST(:to AS LocalDateTime) IS NULL OR a.createdAt < :to)
            ORDER BY a.createdAt DESC, a.id DESC
            """)
    Page<AuditLog> search(String action, String entityType, LocalDateTime from, LocalDateTime to, Pageable pageable);
}
