/*
 * Change-password body; both fields must be non-blank, and no other rule is placed on the new
 * password.
 */
package com.welvevel.attendance.dto.auth;

import jakarta.validation.constraints.NotBlank;

public record ChangePasswordRequest(
        @NotBlank(message = "Current password is required")
        String currentPassword,

        @NotBlank(message = "New password is required")
        String newPassword
) {
}
