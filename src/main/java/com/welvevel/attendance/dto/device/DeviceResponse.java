/*
 * Describes a device: code, name, type, location, active flag and the time it was last seen.
 */
package com.welvevel.attendance.dto.device;

import com.welvevel.attendance.entity.DeviceType;

import java.time.LocalDateTime;

public record DeviceResponse(
        Long id,
        String deviceCode,
        String deviceName,
        DeviceType deviceType,
        String location,
        boolean active,
        LocalDateTime lastSeenAt
) {
}
