/*
 * Returns a stored student with a student code, a photo URL, the course and batch IDs beside their
 * names, and parent contacts nested in ParentInfo.
 */
package com.welvevel.attendance.dto.student;

import com.welvevel.attendance.entity.Gender;
import com.welvevel.attendance.entity.StudentStatus;

import java.time.LocalDate;

/**
 * parent gathers the three flat parent fields of StudentRequest into one nested object.
 */
public record StudentResponse(
        Long id,
        String studentCode,
        String fullName,
        LocalDate dob,
        Gender gender,
        String mobileNumber,
        String address,
        LocalDate admissionDate,
        String photoUrl,
        StudentStatus status,
        Long courseId,
        String courseName,
        Long batchId,
        String batchName,
        ParentInfo parent
) {
}
