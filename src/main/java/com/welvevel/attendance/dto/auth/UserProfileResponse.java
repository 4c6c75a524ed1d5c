/*
 * Describes a user's identity, email and role, with the role held as a plain string.
 */
package com.welvevel.attendance.dto.auth;

public record UserProfileResponse(
        Long id,
        String username,
        String fullName,
        String email,
        String role
) {
}
