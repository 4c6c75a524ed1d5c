package com.welvevel.attendance.dto.device;

import com.welvevel.attendance.entity.DeviceType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

/**
 * The key is never part of the request: the service generates it.
 */
public record DeviceRequest(
        @NotBlank(message = "Device code is required")
        @Size(max = 100, message = "Device code must not exceed 100 characters")
        String deviceCode,

        @NotBlank(message = "Device name is required")
        @Size(max = 150, message = "Device name must not exceed 150 characters")
        String deviceName,

        @NotNull(message = "Device type is required")
        DeviceType deviceType,

        String location,

        Boolean active
) {
}
