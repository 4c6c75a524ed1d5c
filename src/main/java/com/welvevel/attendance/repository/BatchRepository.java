/*
 * Spring Data access to batches, with paged lookups by course id and by a case-insensitive part of
 * the name.
 */
package com.welvevel.attendance.repository;

import com.welvevel.attendance.entity.Batch;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface BatchRepository extends JpaRepository<Batch, Long> {

    Page<Batch> findByCourseId(Long courseId, Pageable pageable);

    Page<Batch> findByNameContainingIgnoreCase(String name, Pageable pageable);
}
