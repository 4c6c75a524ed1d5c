/*
 * Login body; an empty, whitespace-only or missing username or password fails @NotBlank.
 */
package com.welvevel.attendance.dto.auth;

import jakarta.validation.constraints.NotBlank;

public record LoginRequest(
        @NotBlank(message = "Username is required")
        String username,

        @NotBlank(message = "Password is required")
        String password
) {
}
