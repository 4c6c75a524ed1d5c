package com.welvevel.attendance.repository;

import com.welvevel.attendance.entity.Student;
import com.welvevel.attendance.entity.StudentStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface StudentRepository extends JpaRepository<Student, Long> {

    Optional<Student> findByStudentCode(String studentCode);

    /**
     * Every filter is optional; the keyword matches the name or the student code in any case. The
     * cast types a null keyword, which PostgreSQL would otherwise take for bytes.
     */
    @Query("""
            SELECT s FROM Student s
            WHERE (:keyword IS NULL
                   OR LOWER(s.fullName) LIKE LOWER(CONCAT('%', CAST(:keyword AS String), '%'))
                   OR LOWER(s.studentCode) LIKE LOWER(CONCAT('%', CAST(:keyword AS String), '%')))
              AND (:status IS NULL OR s.status = :status)
              AND (:batchId IS NULL OR s.batch.id = :batchId)
              AND (:courseId IS NULL OR s.course.id = :courseId)
            """)
    Page<Student> search(String keyword, StudentStatus status, Long batchId, Long courseId, Pageable pageable);

    /** The students a report covers, in student-code order; null filters match all. */
    @Query("""
            SELECT s FROM Student s
            WHERE s.status = :status
              AND (:studentId IS NULL OR s.id = :studentId)
              AND (:batchId IS NULL OR s.batch.id = :batchId)
              AND (:courseId IS NULL OR s.course.id = :courseId)
            ORDER BY s.studentCode
            """)
    List<Student> findForReport(StudentStatus status, Long studentId, Long batchId, Long courseId);
}
