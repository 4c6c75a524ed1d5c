/*
 * Spring Data access to devices: a lookup and an existence check by the unique device code, and a
 * paged, case-insensitive search on the name.
 */
package com.welvevel.attendance.repository;

import com.welvevel.attendance.entity.Device;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface DeviceRepository extends JpaRepository<Device, Long> {

    Optional<Device> findByDeviceCode(String deviceCode);

    boolean existsByDeviceCode(String deviceCode);

    Page<Device> findByDeviceNameContainingIgnoreCase(String deviceName, Pageable pageable);
}
