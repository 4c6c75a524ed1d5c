/*
 * Exposes one audit entry: who acted, the entity type and ID acted on, raw JSON details, the
 * source IP and the time.
 */
package com.welvevel.attendance.dto.audit;

import java.time.LocalDateTime;

public record AuditLogResponse(
        Long id,
        String username,
        String action,
        String entityType,
        String entityId,
        String detailsJson,
        String ipAddress,
        LocalDateTime createdAt
) {
}
