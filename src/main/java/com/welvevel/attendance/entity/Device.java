/*
 * JPA entity for an attendance device: a unique code and display name, a type, a key, a location,
 * an active flag and a last-seen time.
 */
package com.welvevel.attendance.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Device {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The column is unique, so the repository's findByDeviceCode returns at most one device.
     */
    @Column(nullable = false, unique = true, length = 100)
    private String deviceCode;

    @Column(nullable = false, length = 150)
    private String deviceName;

    /**
     * The type is stored as the constant's name, so renaming a DeviceType constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private DeviceType deviceType;

    /** Encoded with the password encoder; the plain key is shown only when it is issued. */
    @Column(nullable = false)
    private String deviceKey;

    private String location;

    private boolean active;

    private LocalDateTime lastSeenAt;
}
