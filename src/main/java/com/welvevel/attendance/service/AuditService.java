/*
 * Declares the audit-trail contract: one call writes an entry for an action on an entity type and
 * code, and another pages through entries filtered by action, type and date range.
 */
package com.welvevel.attendance.service;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.audit.AuditLogResponse;

import java.time.LocalDate;

import org.springframework.data.domain.Pageable;

public interface AuditService {

    /** Record an audited action. */
    void record(String action, String entityType, String entityCode, String details);

    /** Search the audit trail, optionally filtered. */
    PageResponse<AuditLogResponse> search(String action, String entityType, LocalDate fromDate, LocalDate toDate, Pageable pageable);
}
