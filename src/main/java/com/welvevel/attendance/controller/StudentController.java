/*
 * Manages students at /api/students for any logged-in user, through StudentService, and handles
 * their photos through FileStorageService. Create, update, delete, fetch and the multi-filter
 * search each make one call into StudentService. Photo upload is the only flow that uses both
 * services. It reads the student to get the code the stored file is named after, stores the file,
 * and then saves the returned path on the student.
 */
package com.welvevel.attendance.controller;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.student.StudentRequest;
import com.welvevel.attendance.dto.student.StudentResponse;
import com.welvevel.attendance.entity.StudentStatus;
import com.welvevel.attendance.service.FileStorageService;
import com.welvevel.attendance.service.StudentService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/students")
@RequiredArgsConstructor
@Tag(name = "Students", description = "Students, their parents and photos")
@PreAuthorize("isAuthenticated()")
public class StudentController {

    /**
     * Handles every endpoint, including the lookup and the path update around a photo upload.
     */
    private final StudentService studentService;
    /**
     * Used only by uploadPhoto to write the file; it returns the path that is then saved on the
     * student.
     */
    private final FileStorageService fileStorageService;

    @PostMapping
    @Operation(summary = "Create a student with its parent; the student code is assigned")
    public ResponseEntity<StudentResponse> create(@Valid @RequestBody StudentRequest request) {
        // The request carries no student code; the service assigns it, and the response carries it
        // back.
        return ResponseEntity.ok(studentService.create(request));
    }

    @PutMapping("/{id}")
    @Operation(summary = "Update a student and its parent")
    public ResponseEntity<StudentResponse> update(@PathVariable Long id, @Valid @RequestBody StudentRequest request) {
        // The parent's details in the body are updated together with the student.
        return ResponseEntity.ok(studentService.update(id, request));
    }

    @DeleteMapping("/{id}")
    @Operation(summary = "Delete a student with its parent")
    public ResponseEntity<Void> delete(@PathVariable Long id) {
        // Answers 204 with no body on success.
        studentService.delete(id);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/{id}")
    @Operation(summary = "Get a student")
    public ResponseEntity<StudentResponse> getById(@PathVariable Long id) {
        // uploadPhoto also calls this to obtain the student code.
        return ResponseEntity.ok(studentService.getById(id));
    }

    @GetMapping
    @Operation(summary = "List/search students by name or code, status, batch and course with pagination")
    public ResponseEntity<PageResponse<StudentResponse>> search(
            @RequestParam(required = false) String search,
            @RequestParam(required = false) StudentStatus status,
            @RequestParam(required = false) Long batchId,
            @RequestParam(required = false) Long courseId,
            @PageableDefault(size = 20) Pageable pageable) {
        // Any of the four filters may be null, and each non-null one narrows the search in the
        // service.
        return ResponseEntity.ok(studentService.search(search, status, batchId, courseId, pageable));
    }

    /**
     * The file is named after the student code, so the student is looked up first; an unknown id
     * answers 404 before anything is stored.
     */
    @PostMapping(value = "/{id}/photo", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Operation(summary = "Upload a JPEG, PNG or WEBP photo of a student")
    public ResponseEntity<StudentResponse> uploadPhoto(@PathVariable Long id, @RequestParam MultipartFile file) {
        // The file part is required by @RequestParam, so a request without it fails before this
        // method runs.
        String photoPath = fileStorageService.storeStudentPhoto(studentService.getById(id).studentCode(), file);
        // The student record stores the path that the storage service returned, not the uploaded
        // file's own name.
        return ResponseEntity.ok(studentService.updatePhoto(id, photoPath));
    }
}
