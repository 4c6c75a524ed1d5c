/*
 * Offers create, update, delete, fetch and paged search of batches at /api/batches to any
 * logged-in user. Each endpoint passes straight to BatchService and keeps no state of its own.
 * BatchRequest is validated when it is bound, and rules such as refusing to delete a batch in use
 * are left to the service.
 */
package com.welvevel.attendance.controller;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.batch.BatchRequest;
import com.welvevel.attendance.dto.batch.BatchResponse;
import com.welvevel.attendance.service.BatchService;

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
 * Any authenticated user may manage batches; unlike the audit and device controllers, no admin
 * role is required.
 */
@RestController
@RequestMapping("/api/batches")
@RequiredArgsConstructor
@Tag(name = "Batches", description = "Batch management")
@PreAuthorize("isAuthenticated()")
public class BatchController {

    private final BatchService batchService;

    @PostMapping
    @Operation(summary = "Create a batch for a course")
    public ResponseEntity<BatchResponse> create(@Valid @RequestBody BatchRequest request) {
        // Answers 200 with the saved batch, not 201; a blank name, a missing course or a missing
        // start or end time fails validation before the service runs.
        return ResponseEntity.ok(batchService.create(request));
    }

    @PutMapping("/{id}")
    @Operation(summary = "Update a batch")
    public ResponseEntity<BatchResponse> update(@PathVariable Long id, @Valid @RequestBody BatchRequest request) {
        // The id comes from the path, and the body is validated with the same rules as on create.
        return ResponseEntity.ok(batchService.update(id, request));
    }

    @DeleteMapping("/{id}")
    @Operation(summary = "Delete a batch that no student uses")
    public ResponseEntity<Void> delete(@PathVariable Long id) {
        // Answers 204 with no body when the service returns without an exception.
        batchService.delete(id);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/{id}")
    @Operation(summary = "Get a batch")
    public ResponseEntity<BatchResponse> getById(@PathVariable Long id) {
        return ResponseEntity.ok(batchService.getById(id));
    }

    /**
     * When courseId is given it takes precedence and the search text is ignored.
     */
    @GetMapping
    @Operation(summary = "List/search batches by name or course with pagination")
    public ResponseEntity<PageResponse<BatchResponse>> search(
            @RequestParam(required = false) String search,
            @RequestParam(required = false) Long courseId,
            @PageableDefault(size = 20) Pageable pageable) {
        // Both filters may be null, and then the service decides what an unfiltered search
        // returns; the page size defaults to 20.
        return ResponseEntity.ok(batchService.search(search, courseId, pageable));
    }
}
