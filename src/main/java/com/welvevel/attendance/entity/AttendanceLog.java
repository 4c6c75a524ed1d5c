/*
 * Records each received punch with its raw payload, how it was processed and any error message,
 * and links it to an Attendance when one was created.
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Every punch as received, accepted or not; rejected ones have no attendance.
 */
@Entity
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttendanceLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Optional and lazy; it stays null for a punch that produced no attendance.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Attendance attendance;

    /**
     * A text column, so a payload of any length is kept whole.
     */
    @Column(columnDefinition = "text")
    private String rawPayload;

    /**
     * Saved by constant name and required on every row.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private ProcessedStatus processedStatus;

    /**
     * Holds up to 1000 characters and is optional.
     */
    @Column(length = 1000)
    private String errorMessage;
}
