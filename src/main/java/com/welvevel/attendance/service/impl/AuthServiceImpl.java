/*
 * Authenticates users by password, issues a signed access token plus a stored random refresh
 * token, and lets that refresh token obtain new access tokens until it expires or logout revokes
 * it. login and refresh both end in toLoginResponse, which signs an access token from the username
 * and role and attaches the profile. refresh relies only on the stored token row, checking
 * revocation, expiry and that its user is still active. Password change verifies the current
 * password before storing the encoder's hash of the new one.
 */
package com.welvevel.attendance.service.impl;

import com.welvevel.attendance.dto.auth.ChangePasswordRequest;
import com.welvevel.attendance.dto.auth.LoginRequest;
import com.welvevel.attendance.dto.auth.LoginResponse;
import com.welvevel.attendance.dto.auth.UserProfileResponse;
import com.welvevel.attendance.entity.RefreshToken;
import com.welvevel.attendance.entity.User;
import com.welvevel.attendance.exception.BadRequestException;
import com.welvevel.attendance.exception.ResourceNotFoundException;
import com.welvevel.attendance.repository.RefreshTokenRepository;
import com.welvevel.attendance.repository.UserRepository;
import com.welvevel.attendance.security.JwtService;
import com.welvevel.attendance.service.AuthService;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Access tokens are short-lived JWTs; refresh tokens are random strings stored with their expiry,
 * so that logout can revoke them.
 */
@Service
public class AuthServiceImpl implements AuthService {

    /**
     * A single SecureRandom instance is shared by all requests; it may be used from several
     * threads at once.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final UserRepository userRepository;
    private final RefreshTokenRepository refreshTokenRepository;
    private final PasswordEncoder passwordEncoder;
    private final JwtService jwtService;
    /**
     * Lifetime of each refresh token in days, read from app.jwt.refresh-token-days and added to
     * the current time at login.
     */
    private final long refreshTokenDays;

    public AuthServiceImpl(UserRepository userRepository, RefreshTokenRepository refreshTokenRepository,
                           PasswordEncoder passwordEncoder, JwtService jwtService,
                           @Value("${app.jwt.refresh-token-days}") long refreshTokenDays) {
        this.userRepository = userRepository;
        this.refreshTokenRepository = refreshTokenRepository;
        this.passwordEncoder = passwordEncoder;
        this.jwtService = jwtService;
        this.refreshTokenDays = refreshTokenDays;
    }

    @Override
    @Transactional
    public LoginResponse login(LoginRequest request) {
        // One message for every failure, so a caller cannot tell which usernames exist.
        User user = userRepository.findByUsername(request.username())
                .filter(User::isActive)
                .filter(u -> passwordEncoder.matches(request.password(), u.getPassword()))
                .orElseThrow(() -> new BadCredentialsException("Invalid username or password"));

        // 32 random bytes give 256 bits, which encode to 43 characters of the URL Base64 alphabet
        // without padding (32 × 8 / 6 rounded up), so the token travels in URLs and headers
        // unescaped.
        byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        // The saved row is what refresh and logout later find by its string; its expiry is fixed
        // here and refresh does not extend it.
        RefreshToken refreshToken = refreshTokenRepository.save(RefreshToken.builder()
                .token(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes))
                .user(user)
                .expiresAt(LocalDateTime.now().plusDays(refreshTokenDays))
                .build());
        return toLoginResponse(user, refreshToken.getToken());
    }

    @Override
    @Transactional(readOnly = true)
    public LoginResponse refresh(String token) {
        // The refresh token itself is handed back: it stays valid until it expires or is logged out.
        RefreshToken refreshToken = refreshTokenRepository.findByToken(token)
                .filter(t -> !t.isRevoked() && t.getExpiresAt().isAfter(LocalDateTime.now()))
                .filter(t -> t.getUser().isActive())
                .orElseThrow(() -> new BadCredentialsException("Invalid or expired refresh token"));
        // A revoked, expired or deactivated user's token all give the same error; the expiry test
        // is strict, so a token expiring exactly now is refused.
        return toLoginResponse(refreshToken.getUser(), token);
    }

    @Override
    @Transactional(readOnly = true)
    public UserProfileResponse getCurrentUser(String username) {
        return toProfile(findUser(username));
    }

    @Override
    @Transactional
    public void changePassword(String username, ChangePasswordRequest request) {
        User user = findUser(username);
        // The stored password is a hash, so the check goes through the encoder's matches rather
        // than comparing text.
        if (!passwordEncoder.matches(request.currentPassword(), user.getPassword())) {
            throw new BadRequestException("Current password is incorrect");
        }
        // Encoded the same way login later verifies it with matches.
        user.setPassword(passwordEncoder.encode(request.newPassword()));
        userRepository.save(user);
    }

    /**
     * No save call: the flag is set on the entity loaded inside this transaction and written out
     * when it commits.
     */
    @Override
    @Transactional
    public void logout(String token) {
        // An unknown token is already unusable, so there is nothing to revoke.
        refreshTokenRepository.findByToken(token).ifPresent(refreshToken -> refreshToken.setRevoked(true));
    }

    /**
     * Used for names that have already been authenticated, so an unknown user is reported as not
     * found rather than as bad credentials.
     */
    private User findUser(String username) {
        return userRepository.findByUsername(username)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + username));
    }

    /**
     * The access token carries the username and the role's enum name; login passes the new refresh
     * token, refresh passes back the one it was given.
     */
    private LoginResponse toLoginResponse(User user, String refreshToken) {
        String accessToken = jwtService.createAccessToken(user.getUsername(), user.getRole().name());
        return new LoginResponse(accessToken, refreshToken, toProfile(user));
    }

    private UserProfileResponse toProfile(User user) {
        return new UserProfileResponse(user.getId(), user.getUsername(), user.getFullName(), user.getEmail(),
                user.getRole().name());
    }
}
