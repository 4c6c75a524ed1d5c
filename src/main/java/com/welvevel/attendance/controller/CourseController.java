/*
 * Offers create, update, delete, fetch and paged search of courses at /api/courses to any
 * logged-in user. Every endpoint delegates to CourseService with no logic of its own. Validation
 * of CourseRequest runs when the body is bound, and the service enforces rules such as refusing to
 * delete a course that is still in use.
 */
package com.welvevel.attendance.controller;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.course.CourseRequest;
import com.welvevel.attendance.dto.course.CourseResponse;
import com.welvevel.attendance.service.CourseService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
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

/**
 * The class-level check asks only for a login, so every role can edit courses.
 */
@RestController
@RequestMapping("/api/courses")
@RequiredArgsConstructor
@Tag(name = "Courses", description = "Course management")
@PreAuthorize("isAuthenticated()")
public class CourseController {

    private final CourseService courseService;

    @PostMapping
    @Operation(summary = "Create a course")
    public ResponseEntity<CourseResponse> create(@Valid @RequestBody CourseRequest request) {
        // A valid request returns 200 with the saved course rather than 201.
        return ResponseEntity.ok(courseService.create(request));
    }

    @PutMapping("/{id}")
    @Operation(summary = "Update a course")
    public ResponseEntity<CourseResponse> update(@PathVariable Long id, @Valid @RequestBody CourseRequest request) {
        // The path id selects the course, and the body goes through the same validation as on
        // create.
        return ResponseEntity.ok(courseService.update(id, request));
    }

    @DeleteMapping("/{id}")
    @Operation(summary = "Delete a course that no batch or student uses")
    public ResponseEntity<Void> delete(@PathVariable Long id) {
        // Answers 204 with no body on success.
        courseService.delete(id);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/{id}")
    @Operation(summary = "Get a course")
    public ResponseEntity<CourseResponse> getById(@PathVariable Long id) {
        // Each lookup goes through the service, which decides the response for an unknown id.
        return ResponseEntity.ok(courseService.getById(id));
    }

    @GetMapping
    @Operation(summary = "List/search courses by name with pagination")
    public ResponseEntity<PageResponse<CourseResponse>> search(
            @RequestParam(required = false) String search,
            @PageableDefault(size = 20) Pageable pageable) {
        // A null search is passed on unchanged, and a missing size gives 20 rows per page.
        return ResponseEntity.ok(courseService.search(search, pageable));
    }
}
