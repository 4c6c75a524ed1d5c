/*
 * Records one accepted punch: the student, the device it came through, whether it was IN or OUT,
 * and when.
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

import java.time.LocalDate;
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
public class Attendance {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Both links are required and lazy, so reading student or device needs an open persistence
     * context.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Student student;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Device device;

    /**
     * Stored as the constant's name, so renaming IN or OUT would no longer match rows already
     * saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private AttendanceType attendanceType;

    /**
     * The entity does not derive punchDate from this value, so a punch at 08:55 on some day must
     * be saved with that same day in punchDate.
     */
    @Column(nullable = false)
    private LocalDateTime attendanceTime;

    /** The date of attendanceTime, kept apart so the reports and filters can match whole days. */
    @Column(nullable = false)
    private LocalDate punchDate;
}
