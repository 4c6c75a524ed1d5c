/*
 * Creates, edits, removes, finds and pages students, keeping each student's Parent row in step
 * with it. apply copies the shared student fields and resolves course and batch ids, applyParent
 * copies the parent fields, and create and update both run them before saving student and parent
 * in one transaction. Responses are built by toResponse, which looks the parent up by student id
 * when it is not already at hand.
 */
package com.welvevel.attendance.service.impl;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.student.ParentInfo;
import com.welvevel.attendance.dto.student.StudentRequest;
import com.welvevel.attendance.dto.student.StudentResponse;
import com.welvevel.attendance.entity.Batch;
import com.welvevel.attendance.entity.Course;
import com.welvevel.attendance.entity.Parent;
import com.welvevel.attendance.entity.Student;
import com.welvevel.attendance.entity.StudentStatus;
import com.welvevel.attendance.exception.ResourceNotFoundException;
import com.welvevel.attendance.repository.BatchRepository;
import com.welvevel.attendance.repository.CourseRepository;
import com.welvevel.attendance.repository.ParentRepository;
import com.welvevel.attendance.repository.StudentRepository;
import com.welvevel.attendance.service.StudentService;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Students with their one parent. The student code, which devices and CSV files send as studentId,
 * is derived from the generated id.
 */
@Service
@RequiredArgsConstructor
public class StudentServiceImpl implements StudentService {

    private final StudentRepository studentRepository;
    private final ParentRepository parentRepository;
    private final CourseRepository courseRepository;
    private final BatchRepository batchRepository;

    @Override
    @Transactional
    public StudentResponse create(StudentRequest request) {
        Student student = new Student();
        apply(student, request);
        // A missing status defaults to ACTIVE, the status the reports select.
        student.setStatus(request.status() != null ? request.status() : StudentStatus.ACTIVE);
        student = studentRepository.save(student);
        // The id exists only after the insert: ST0001 for id 1, matching the bridge's default
        // "ST" prefix.
        student.setStudentCode(String.format("ST%04d", student.getId()));

        Parent parent = new Parent();
        // The parent is linked to the already saved student, whose id now exists.
        parent.setStudent(student);
        applyParent(parent, request);
        return toResponse(student, parentRepository.save(parent));
    }

    @Override
    @Transactional
    public StudentResponse update(Long id, StudentRequest request) {
        Student student = findEntity(id);
        // apply also clears course or batch when their id is null, so an update replaces them
        // rather than merging.
        apply(student, request);
        // A null status keeps the stored one, as a null active flag does for courses and batches.
        if (request.status() != null) {
            student.setStatus(request.status());
        }
        // A student without a parent row gets one here on update.
        Parent parent = parentRepository.findByStudentId(id).orElseGet(() -> {
            Parent created = new Parent();
            created.setStudent(student);
            return created;
        });
        applyParent(parent, request);
        // The response is built from the saved instances of both rows.
        return toResponse(studentRepository.save(student), parentRepository.save(parent));
    }

    @Override
    @Transactional
    public void delete(Long id) {
        Student student = findEntity(id);
        // The parent is removed before the student it refers to.
        parentRepository.findByStudentId(id).ifPresent(parentRepository::delete);
        studentRepository.delete(student);
    }

    @Override
    @Transactional(readOnly = true)
    public StudentResponse getById(Long id) {
        return toResponse(findEntity(id));
    }

    @Override
    @Transactional(readOnly = true)
    public PageResponse<StudentResponse> search(String keyword, StudentStatus status, Long batchId, Long courseId,
                                                Pageable pageable) {
        // A keyword is trimmed and a blank one dropped, so surrounding spaces do not affect
        // matching; the other filters pass through as given.
        var page = studentRepository.search(StringUtils.hasText(keyword) ? keyword.trim() : null,
                status, batchId, courseId, pageable);
        // Each row looks up its parent separately through toResponse.
        return PageResponse.from(page.map(this::toResponse));
    }

    @Override
    @Transactional
    public StudentResponse updatePhoto(Long id, String photoPath) {
        Student student = findEntity(id);
        // The path is stored as given and replaces any earlier one.
        student.setPhotoUrl(photoPath);
        return toResponse(studentRepository.save(student));
    }

    /**
     * Copies the request's student fields but the status, which create and update default
     * differently; course and batch are looked up, 404 when unknown.
     */
    private void apply(Student student, StudentRequest request) {
        student.setFullName(request.fullName());
        student.setDob(request.dob());
        student.setGender(request.gender());
        student.setMobileNumber(request.mobileNumber());
        student.setAddress(request.address());
        student.setAdmissionDate(request.admissionDate());
        // An unknown id throws ResourceNotFoundException, aborting create or update before
        // anything is saved.
        student.setCourse(request.courseId() == null ? null : findCourse(request.courseId()));
        student.setBatch(request.batchId() == null ? null : findBatch(request.batchId()));
    }

    /**
     * Null request fields overwrite stored parent details with null.
     */
    private void applyParent(Parent parent, StudentRequest request) {
        parent.setParentName(request.parentName());
        parent.setParentMobile(request.parentMobile());
        parent.setParentWhatsappNumber(request.parentWhatsappNumber());
    }

    private Course findCourse(Long id) {
        return courseRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Course not found with id: " + id));
    }

    private Batch findBatch(Long id) {
        return batchRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Batch not found with id: " + id));
    }

    private Student findEntity(Long id) {
        return studentRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Student not found with id: " + id));
    }

    /**
     * For callers that do not hold the parent already; no parent row gives null parent info.
     */
    private StudentResponse toResponse(Student student) {
        return toResponse(student, parentRepository.findByStudentId(student.getId()).orElse(null));
    }

    /**
     * Course, batch and parent may each be null; their response fields are then null.
     */
    private StudentResponse toResponse(Student student, Parent parent) {
        Course course = student.getCourse();
        Batch batch = student.getBatch();
        return new StudentResponse(
                student.getId(),
                student.getStudentCode(),
                student.getFullName(),
                student.getDob(),
                student.getGender(),
                student.getMobileNumber(),
                student.getAddress(),
                student.getAdmissionDate(),
                student.getPhotoUrl(),
                student.getStatus(),
                course == null ? null : course.getId(),
                course == null ? null : course.getName(),
                batch == null ? null : batch.getId(),
                batch == null ? null : batch.getName(),
                parent == null ? null : new ParentInfo(parent.getParentName(), parent.getParentMobile(),
                        parent.getParentWhatsappNumber())
        );
    }
}
