/*
 * JPA entity for a student, with personal details, admission date, status, and optional course and
 * batch links; the unique student code is what StudentRepository.findByStudentCode looks up.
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
public class Student {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Derived from the id, so it is empty for the moment between the first insert and its update. */
    @Column(unique = true, length = 20)
    private String studentCode;

    @Column(nullable = false, length = 150)
    private String fullName;

    private LocalDate dob;

    @Enumerated(EnumType.STRING)
    private Gender gender;

    private String mobileNumber;

    @Column(length = 500)
    private String address;

    /**
     * The admission date is required, unlike dob, so a save without it is rejected.
     */
    @Column(nullable = false)
    private LocalDate admissionDate;

    private String photoUrl;

    /**
     * The status is stored by name; the report query selects students by one status value.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private StudentStatus status;

    /**
     * The course and batch links are both optional and lazy, and the search and report queries
     * filter on their ids.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Course course;

    @ManyToOne(fetch = FetchType.LAZY)
    private Batch batch;
}
