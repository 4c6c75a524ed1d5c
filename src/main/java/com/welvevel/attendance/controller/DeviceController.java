/*
 * Lets admins register attendance devices and manage their keys at /api/devices, with every
 * endpoint delegating to DeviceService. Only create and regenerate-key return DeviceKeyResponse.
 * Update, fetch and search return DeviceResponse, so a client that does not keep the key from one
 * of those two answers cannot get it back through this controller. Deleting a device is left to
 * the service, which refuses a device that has recorded punches.
 */
package com.welvevel.attendance.controller;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.device.DeviceKeyResponse;
import com.welvevel.attendance.dto.device.DeviceRequest;
import com.welvevel.attendance.dto.device.DeviceResponse;
import com.welvevel.attendance.service.DeviceService;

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
 * Admin only, like the settings: creating a device or regenerating its key hands out the key that
 * lets it record punches.
 */
@RestController
@RequestMapping("/api/devices")
@RequiredArgsConstructor
@Tag(name = "Devices", description = "Attendance device registration and keys")
@PreAuthorize("hasRole('ADMIN')")
public class DeviceController {

    /**
     * The only collaborator; the controller keeps no state between calls.
     */
    private final DeviceService deviceService;

    @PostMapping
    @Operation(summary = "Register a device; the response holds its key, shown only this once")
    public ResponseEntity<DeviceKeyResponse> create(@Valid @RequestBody DeviceRequest request) {
        // The client must keep the key from this answer, because no later read in this controller
        // returns DeviceKeyResponse.
        return ResponseEntity.ok(deviceService.create(request));
    }

    @PutMapping("/{id}")
    @Operation(summary = "Update a device; its key stays")
    public ResponseEntity<DeviceResponse> update(@PathVariable Long id, @Valid @RequestBody DeviceRequest request) {
        // Returns DeviceResponse rather than the key type, and the stored key is left unchanged.
        return ResponseEntity.ok(deviceService.update(id, request));
    }

    @PostMapping("/{id}/regenerate-key")
    @Operation(summary = "Issue a new device key; the old one stops working")
    public ResponseEntity<DeviceKeyResponse> regenerateKey(@PathVariable Long id) {
        // A POST because each call replaces the key; any device still sending the old key must be
        // given the new one.
        return ResponseEntity.ok(deviceService.regenerateKey(id));
    }

    @DeleteMapping("/{id}")
    @Operation(summary = "Delete a device that has recorded no punches")
    public ResponseEntity<Void> delete(@PathVariable Long id) {
        // Answers 204 once the service accepts the deletion.
        deviceService.delete(id);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/{id}")
    @Operation(summary = "Get a device")
    public ResponseEntity<DeviceResponse> getById(@PathVariable Long id) {
        return ResponseEntity.ok(deviceService.getById(id));
    }

    @GetMapping
    @Operation(summary = "List/search devices by name with pagination")
    public ResponseEntity<PageResponse<DeviceResponse>> search(
            @RequestParam(required = false) String search,
            @PageableDefault(size = 20) Pageable pageable) {
        // A null search is passed on unchanged, and page size defaults to 20.
        return ResponseEntity.ok(deviceService.search(search, pageable));
    }
}
