/*
 * Validates student input, carrying personal details, admission date, course and batch links, and
 * parent contacts. Full name, admission date, parent name and parent WhatsApp number are required,
 * while every other field may be null.
 */
package com.welvevel.attendance.dto.student;

import com.welvevel.attendance.entity.Gender;
import com.welvevel.attendance.entity.StudentStatus;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;

public record StudentRequest(
        @NotBlank(message = "Full name is required")
        @Size(max = 150, message = "Full name must not exceed 150 characters")
        String fullName,

        LocalDate dob,
        Gender gender,

        @Pattern(regexp = "^[0-9+\\-\\s]{0,20}$", message = "Invalid mobile number format")
        String mobileNumber,

        @Size(max = 500, message = "Address must not exceed 500 characters")
        String address,

        @NotNull(message = "Admission date is required")
        LocalDate admissionDate,

        StudentStatus status,

        Long courseId,
        Long batchId,

        @NotBlank(message = "Parent name is required")
        @Size(max = 150, message = "Parent name must not exceed 150 characters")
        String parentName,

        @Pattern(regexp = "^[0-9+\\-\\s]{0,20}$", message = "Invalid parent mobile number format")
        String parentMobile,

        @NotBlank(message = "Parent WhatsApp number is required")
        @Pattern(regexp = "^[0-9+\\-\\s]{1,20}$", message = "Invalid parent WhatsApp number format")
        String parentWhatsappNumber
) {
}
