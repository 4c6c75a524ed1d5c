/*
 * Spring Data access to parents, with a lookup of the parent linked to a given student id.
 */
package com.welvevel.attendance.repository;

import com.welvevel.attendance.entity.Parent;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ParentRepository extends JpaRepository<Parent, Long> {

    Optional<Parent> findByStudentId(Long studentId);
}
