/*
 * Declares student create, update, delete and lookup by id, a paged search filtered by keyword,
 * status, batch and course, and a photo update. The photo update takes a path rather than file
 * bytes, and FileStorageService.storeStudentPhoto is the call that returns such a path.
 */
package com.welvevel.attendance.service;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.student.StudentRequest;
import com.welvevel.attendance.dto.student.StudentResponse;
import com.welvevel.attendance.entity.StudentStatus;

import org.springframework.data.domain.Pageable;

public interface StudentService {

    StudentResponse create(StudentRequest request);

    StudentResponse update(Long id, StudentRequest request);

    void delete(Long id);

    StudentResponse getById(Long id);

    PageResponse<StudentResponse> search(String keyword, StudentStatus status, Long batchId, Long courseId,
                                         Pageable pageable);

    /** Save the stored photo path on the student record. */
    StudentResponse updatePhoto(Long id, String photoPath);
}
