/*
 * JPA entity for the parent contact of one student, with a name, a mobile number and a separate
 * WhatsApp number.
 */
package com.welvevel.attendance.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;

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
public class Parent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This is a required, lazily loaded one-to-one link, and ParentRepository.findByStudentId
     * finds a student's parent through it.
     */
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    private Student student;

    @Column(nullable = false, length = 150)
    private String parentName;

    private String parentMobile;

    private String parentWhatsappNumber;
}
