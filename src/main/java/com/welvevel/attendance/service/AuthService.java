/*
 * Declares the authentication contract: login and token refresh both return a LoginResponse, the
 * profile lookup and password change are keyed by username, and logout takes a token.
 */
package com.welvevel.attendance.service;

import com.welvevel.attendance.dto.auth.ChangePasswordRequest;
import com.welvevel.attendance.dto.auth.LoginRequest;
import com.welvevel.attendance.dto.auth.LoginResponse;
import com.welvevel.attendance.dto.auth.UserProfileResponse;

public interface AuthService {

    LoginResponse login(LoginRequest request);

    LoginResponse refresh(String refreshToken);

    UserProfileResponse getCurrentUser(String username);

    void changePassword(String username, ChangePasswordRequest request);

    void logout(String token);
}
