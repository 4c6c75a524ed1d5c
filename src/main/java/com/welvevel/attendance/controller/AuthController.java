/*
 * Exposes staff login, token refresh, profile, password change and logout under /api/auth, with
 * each endpoint a thin call into AuthService. Login and refresh both return a LoginResponse from
 * the service. The profile and password calls use only the caller's username from the Principal,
 * while logout acts only on the refresh token in the body. The two calls that change state answer
 * 204 with no body.
 */
package com.welvevel.attendance.controller;

import com.welvevel.attendance.dto.auth.ChangePasswordRequest;
import com.welvevel.attendance.dto.auth.LoginRequest;
import com.welvevel.attendance.dto.auth.LoginResponse;
import com.welvevel.attendance.dto.auth.RefreshTokenRequest;
import com.welvevel.attendance.dto.auth.UserProfileResponse;
import com.welvevel.attendance.service.AuthService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.security.Principal;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Login and refresh are open; the rest act on the logged-in user, whose name is the principal.
 */
@RestController
@RequestMapping("/api/auth")
@RequiredArgsConstructor
@Tag(name = "Auth", description = "Staff login with JWT access and refresh tokens")
public class AuthController {

    private final AuthService authService;

    @PostMapping("/login")
    @Operation(summary = "Log in with username and password")
    public ResponseEntity<LoginResponse> login(@Valid @RequestBody LoginRequest request) {
        return ResponseEntity.ok(authService.login(request));
    }

    @PostMapping("/refresh")
    @Operation(summary = "Get a new access token for a refresh token")
    public ResponseEntity<LoginResponse> refresh(@Valid @RequestBody RefreshTokenRequest request) {
        // The service gets only the token string and returns a LoginResponse of the same shape as
        // login.
        return ResponseEntity.ok(authService.refresh(request.refreshToken()));
    }

    @GetMapping("/me")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Profile of the logged-in user")
    public ResponseEntity<UserProfileResponse> me(Principal principal) {
        // Principal is present because @PreAuthorize requires an authenticated caller, and its
        // name is the username the service looks up.
        return ResponseEntity.ok(authService.getCurrentUser(principal.getName()));
    }

    @PostMapping("/change-password")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Change the logged-in user's password")
    public ResponseEntity<Void> changePassword(@Valid @RequestBody ChangePasswordRequest request,
                                               Principal principal) {
        // The username comes from the principal and never from the body, so a caller can change
        // only their own password.
        authService.changePassword(principal.getName(), request);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/logout")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Revoke a refresh token")
    public ResponseEntity<Void> logout(@Valid @RequestBody RefreshTokenRequest request) {
        // Only the refresh token named in the body is passed on; the reply is 204 once the service
        // returns.
        authService.logout(request.refreshToken());
        return ResponseEntity.noContent().build();
    }
}
