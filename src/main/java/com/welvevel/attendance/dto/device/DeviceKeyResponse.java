/*
 * Pairs a device's ID and code with its key string.
 */
package com.welvevel.attendance.dto.device;

public record DeviceKeyResponse(
        Long id,
        String deviceCode,
        String deviceKey
) {
}
