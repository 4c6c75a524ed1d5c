/*
 * JPA entity for one parent notification about a student, optionally tied to the attendance row
 * behind it, with the target number, message text, status, provider id, timestamps and failure
 * reason.
 */
package com.welvevel.attendance.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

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
public class NotificationLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Student student;

    /**
     * This link may be null, unlike the student link; the repository's duplicate check matches on
     * the linked attendance's punch date.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Attendance attendance;

    private String parentWhatsappNumber;

    /**
     * The message kind reuses the attendance type and is stored by name.
     */
    @Enumerated(EnumType.STRING)
    private AttendanceType messageType;

    @Column(columnDefinition = "text")
    private String messageBody;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private NotificationStatus status;

    /** The provider's message id; delivery callbacks find the notification by it. */
    @Column(unique = true)
    private String providerMessageId;

    private LocalDateTime sentAt;

    private LocalDateTime deliveredAt;

    @Column(length = 1000)
    private String failedReason;
}
