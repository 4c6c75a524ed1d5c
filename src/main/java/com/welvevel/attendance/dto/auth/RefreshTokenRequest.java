/*
 * Wraps a refresh token, which validation rejects when it is null, empty or whitespace only.
 */
package com.welvevel.attendance.dto.auth;

import jakarta.validation.constraints.NotBlank;

public record RefreshTokenRequest(
        @NotBlank(message = "Refresh token is required")
        String refreshToken
) {
}
