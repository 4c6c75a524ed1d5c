/*
 * Declares create, update, delete and lookup by id for batches, plus a paged search by keyword
 * that also accepts a course id to narrow the results.
 */
package com.welvevel.attendance.service;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.batch.BatchRequest;
import com.welvevel.attendance.dto.batch.BatchResponse;

import org.springframework.data.domain.Pageable;

public interface BatchService {

    BatchResponse create(BatchRequest request);

    BatchResponse update(Long id, BatchRequest request);

    void delete(Long id);

    BatchResponse getById(Long id);

    PageResponse<BatchResponse> search(String keyword, Long courseId, Pageable pageable);
}
