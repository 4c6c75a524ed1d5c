/*
 * Records one audited action, with who did it, what kind of entity it touched, optional JSON
 * details, the client address and the time.
 */
package com.welvevel.attendance.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuditLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required on every row, so actions with no logged-in user still need a name here.
     */
    @Column(nullable = false, length = 100)
    private String username;

    @Column(nullable = false, length = 100)
    private String action;

    @Column(length = 100)
    private String entityType;

    /**
     * Kept as text, so ids of any form fit up to 100 characters.
     */
    @Column(length = 100)
    private String entityId;

    @Column(columnDefinition = "text")
    private String detailsJson;

    /**
     * 64 characters is enough for an IPv4 or IPv6 address in text form.
     */
    @Column(length = 64)
    private String ipAddress;

    /**
     * Not filled in automatically, so each row must be given its time when it is built.
     */
    @Column(nullable = false)
    private LocalDateTime createdAt;
}
