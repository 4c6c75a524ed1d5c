/*
 * Holds one stored setting as a key and value, with its category and a secret flag.
 */
package com.welvevel.attendance.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One key-value setting. Rows are seeded by data.sql; the service only ever updates them.
 */
@Entity
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppSetting {

    /**
     * The setting name is itself the primary key, so each name exists once and none is generated.
     */
    @Id
    @Column(length = 100)
    private String settingKey;

    @Column(length = 1000)
    private String value;

    private String description;

    @Column(nullable = false, length = 50)
    private String category;

    /**
     * This flag only marks a setting; nothing in the entity hides its value.
     */
    private boolean secret;

    /**
     * Not stamped automatically; the code that changes value must set it.
     */
    private LocalDateTime updatedAt;
}
