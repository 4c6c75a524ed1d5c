/*
 * Declares create, update, delete and lookup by id for courses, plus a paged keyword search;
 * unlike the batch search, it takes no parent id filter.
 */
package com.welvevel.attendance.service;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.course.CourseRequest;
import com.welvevel.attendance.dto.course.CourseResponse;

import org.springframework.data.domain.Pageable;

public interface CourseService {

    CourseResponse create(CourseRequest request);

    CourseResponse update(Long id, CourseRequest request);

    void delete(Long id);

    CourseResponse getById(Long id);

    PageResponse<CourseResponse> search(String keyword, Pageable pageable);
}
