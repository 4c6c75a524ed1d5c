/*
 * Returns the access and refresh tokens, the token type and the profile of the user who logged in.
 */
package com.welvevel.attendance.dto.auth;

public record LoginResponse(
        String accessToken,
        String refreshToken,
        String tokenType,
        UserProfileResponse user
) {
    /**
     * Delegates to the canonical constructor with tokenType fixed to "Bearer".
     */
    public LoginResponse(String accessToken, String refreshToken, UserProfileResponse user) {
        this(accessToken, refreshToken, "Bearer", user);
    }
}
