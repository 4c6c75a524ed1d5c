/*
 * JPA entity for a class group under one course, with a teacher name, start and end times, working
 * days, capacity and an active flag; Lombok generates the accessors, builder and constructors.
 */
package com.welvevel.attendance.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.time.LocalTime;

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
public class Batch {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 150)
    private String name;

    /**
     * The course is required, and it is loaded lazily, only when the field is first read.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Course course;

    private String teacherName;

    private LocalTime startTime;

    private LocalTime endTime;

    /** Comma-separated MON..SUN; the reports count only these days as working days. */
    private String daysOfWeek;

    private Integer capacity;

    /**
     * This is a primitive, so a batch built without setting it reads false.
     */
    private boolean active;
}
