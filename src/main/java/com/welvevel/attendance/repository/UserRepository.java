/*
 * Spring Data access to users, with a lookup by the unique username.
 */
package com.welvevel.attendance.repository;

import com.welvevel.attendance.entity.User;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, Long> {

    Optional<User> findByUsername(String username);
}
