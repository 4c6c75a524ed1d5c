/*
 * Records who did what to which entity, with the caller's network address and a JSON form of the
 * details, and serves those entries back as filtered pages. record reads the user from the
 * security context and the address from the bound servlet request, then saves one AuditLog. search
 * turns blank text filters into null and whole dates into a time range before querying the
 * repository, then maps each stored entry to a response.
 */
package com.welvevel.attendance.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.audit.AuditLogResponse;
import com.welvevel.attendance.entity.AuditLog;
import com.welvevel.attendance.repository.AuditLogRepository;
import com.welvevel.attendance.service.AuditService;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Writes audit entries in the caller's transaction, so an entry stands or falls with the change it
 * describes.
 */
@Service
@RequiredArgsConstructor
public class AuditServiceImpl implements AuditService {

    private final AuditLogRepository auditLogRepository;
    private final ObjectMapper objectMapper;

    @Override
    @Transactional
    public void record(String action, String entityType, String entityCode, String details) {
        // Device punches arrive anonymously and notifications run off the request thread: both
        // are recorded as "system", and the latter without an address.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Every authenticated caller is recorded under the name its authentication reports,
        // whatever the authentication type.
        String username = auth == null || auth instanceof AnonymousAuthenticationToken ? "system" : auth.getName();
        // Outside a web request getRequestAttributes returns null, which fails the instanceof, so
        // attrs is bound only for servlet requests.
        String ipAddress = RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs
                ? attrs.getRequest().getRemoteAddr() : null;
        // entityCode is stored in the entityId column, so searches and responses show the business
        // code rather than a database id.
        auditLogRepository.save(AuditLog.builder()
                .username(username)
                .action(action)
                .entityType(entityType)
                .entityId(entityCode)
                .detailsJson(toJson(details))
                .ipAddress(ipAddress)
                .createdAt(LocalDateTime.now())
                .build());
    }

    /**
     * A blank or whitespace-only action or entity type is sent as null, the same as an absent one;
     * a toDate of Monday becomes Tuesday 00:00.
     */
    @Override
    @Transactional(readOnly = true)
    public PageResponse<AuditLogResponse> search(String action, String entityType, LocalDate fromDate,
                                                 LocalDate toDate, Pageable pageable) {
        // Whole days: toDate runs up to the start of the next day.
        var page = auditLogRepository.search(
                StringUtils.hasText(action) ? action : null,
                StringUtils.hasText(entityType) ? entityType : null,
                fromDate == null ? null : fromDate.atStartOfDay(),
                toDate == null ? null : toDate.plusDays(1).atStartOfDay(),
                pageable);
        // page.map converts only the content and keeps the page's size and total count.
        return PageResponse.from(page.map(a -> new AuditLogResponse(a.getId(), a.getUsername(), a.getAction(),
                a.getEntityType(), a.getEntityId(), a.getDetailsJson(), a.getIpAddress(), a.getCreatedAt())));
    }

    /**
     * Serialising a String gives a quoted, escaped JSON string, so plain text is stored as valid
     * JSON; a null argument becomes the literal null.
     */
    private String toJson(String details) {
        try {
            return objectMapper.writeValueAsString(details);
        } catch (JsonProcessingException ex) {
            // Wrapping the checked exception as unchecked lets it propagate without a throws
            // clause and roll back the caller's transaction.
            throw new IllegalStateException("Could not serialise audit details", ex);
        }
    }
}
