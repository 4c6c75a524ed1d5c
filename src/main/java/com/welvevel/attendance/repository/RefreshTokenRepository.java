/*
 * Spring Data access to stored refresh tokens, found by their unique token string.
 */
package com.welvevel.attendance.repository;

import com.welvevel.attendance.entity.RefreshToken;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RefreshTokenRepository extends JpaRepository<RefreshToken, Long> {

    Optional<RefreshToken> findByToken(String token);
}
