/*
 * Serves a paged search of the audit trail at /api/audit-logs to admins only. The single endpoint
 * passes its optional filters and the page request unchanged to AuditService and wraps the
 * returned page in a 200, so any filtering or shaping is left to the service.
 */
package com.welvevel.attendance.controller;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.audit.AuditLogResponse;
import com.welvevel.attendance.service.AuditService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDate;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The role check sits on the class, so it also covers any endpoint added here later;
 * SecurityConfig by itself would let any logged-in user reach this path.
 */
@RestController
@RequestMapping("/api/audit-logs")
@RequiredArgsConstructor
@Tag(name = "Audit", description = "Audit trail of punches and notifications")
@PreAuthorize("hasRole('ADMIN')")
public class AuditController {

    private final AuditService auditService;

    /**
     * Every filter is optional; the dates are whole days, ISO yyyy-MM-dd.
     */
    @GetMapping
    @Operation(summary = "Search the audit trail with pagination and filters")
    public ResponseEntity<PageResponse<AuditLogResponse>> search(
            @RequestParam(required = false) String action,
            @RequestParam(required = false) String entityType,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fromDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate toDate,
            @PageableDefault(size = 20) Pageable pageable) {
        // Without page parameters a request gets page 0 with 20 rows; any null filter is handed on
        // as null.
        return ResponseEntity.ok(auditService.search(action, entityType, fromDate, toDate, pageable));
    }
}
