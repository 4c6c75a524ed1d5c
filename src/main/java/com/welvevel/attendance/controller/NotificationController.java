/*
 * Read-only endpoint over the notification log that forwards optional filters and paging to
 * NotificationService and returns its page unchanged in a 200 response. The class-level check
 * means any logged-in user can call it.
 */
package com.welvevel.attendance.controller;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.notification.NotificationLogResponse;
import com.welvevel.attendance.entity.NotificationStatus;
import com.welvevel.attendance.service.NotificationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/notifications")
@RequiredArgsConstructor
@Tag(name = "Notifications", description = "WhatsApp parent notification history")
@PreAuthorize("isAuthenticated()")
public class NotificationController {

    private final NotificationService notificationService;

    /**
     * status is bound by enum constant name, so a value that matches no NotificationStatus fails
     * conversion before the service runs. An omitted filter is passed as null, and the page size
     * defaults to 20.
     */
    @GetMapping
    @Operation(summary = "List/search WhatsApp notification history with pagination and filters")
    public ResponseEntity<PageResponse<NotificationLogResponse>> search(
            @RequestParam(required = false) Long studentId,
            @RequestParam(required = false) NotificationStatus status,
            @PageableDefault(size = 20) Pageable pageable) {
        return ResponseEntity.ok(notificationService.search(studentId, status, pageable));
    }
}
