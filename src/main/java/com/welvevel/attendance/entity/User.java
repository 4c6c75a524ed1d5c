/*
 * JPA entity for a login account: a unique username, a password, an optional name and email, a
 * role and an active flag.
 */
package com.welvevel.attendance.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A staff login. "user" is reserved in PostgreSQL, hence the table name.
 */
@Entity
@Table(name = "users")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The column is unique, so UserRepository.findByUsername returns at most one user.
     */
    @Column(nullable = false, unique = true, length = 100)
    private String username;

    /** BCrypt-encoded. */
    @Column(nullable = false)
    private String password;

    private String fullName;

    private String email;

    /**
     * The role is stored as the constant's name, so renaming a Role constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private Role role;

    /**
     * This is a primitive, so it reads false when not set.
     */
    private boolean active;
}
