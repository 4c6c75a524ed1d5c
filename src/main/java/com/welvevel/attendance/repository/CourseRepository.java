/*
 * Spring Data access to courses, with a paged, case-insensitive search on part of the name.
 */
package com.welvevel.attendance.repository;

import com.welvevel.attendance.entity.Course;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface CourseRepository extends JpaRepository<Course, Long> {

    Page<Course> findByNameContainingIgnoreCase(String name, Pageable pageable);
}
