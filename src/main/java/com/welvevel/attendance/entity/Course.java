/*
 * JPA entity for a course, holding its name, description, fee, duration and active flag; batches
 * and students point at it through their course fields.
 */
package com.welvevel.attendance.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.math.BigDecimal;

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
public class Course {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 150)
    private String name;

    @Column(length = 500)
    private String description;

    /**
     * A fee holds at most 12 digits in all, two of them after the point, such as 1250.50.
     */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal fees;

    private Integer durationValue;

    private String durationUnit;

    private boolean active;
}
