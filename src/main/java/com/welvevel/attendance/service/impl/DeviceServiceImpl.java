/*
 * Registers and maintains devices, each with a unique device code and a secret key. create and
 * regenerateKey generate a random key, store only its PasswordEncoder encoding on the entity, and
 * return the plain key in a DeviceKeyResponse. update, getById and search return DeviceResponse,
 * which carries no key. Device code uniqueness is checked against the repository in create, and in
 * update only when the code changes.
 */
package com.welvevel.attendance.service.impl;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.device.DeviceKeyResponse;
import com.welvevel.attendance.dto.device.DeviceRequest;
import com.welvevel.attendance.dto.device.DeviceResponse;
import com.welvevel.attendance.entity.Device;
import com.welvevel.attendance.exception.BadRequestException;
import com.welvevel.attendance.exception.ResourceNotFoundException;
import com.welvevel.attendance.repository.DeviceRepository;
import com.welvevel.attendance.service.DeviceService;

import java.security.SecureRandom;
import java.util.Base64;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class DeviceServiceImpl implements DeviceService {

    /**
     * One shared generator is reused for every key this service produces.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final DeviceRepository deviceRepository;
    private final PasswordEncoder passwordEncoder;

    @Override
    @Transactional
    public DeviceKeyResponse create(DeviceRequest request) {
        // Uniqueness is checked before a key is generated, so a duplicate code throws before any
        // encoding work is done.
        if (deviceRepository.existsByDeviceCode(request.deviceCode())) {
            throw new BadRequestException("Device code already exists: " + request.deviceCode());
        }
        String plainKey = generateKey();
        Device device = Device.builder()
                .deviceCode(request.deviceCode())
                .deviceName(request.deviceName())
                .deviceType(request.deviceType())
                .deviceKey(passwordEncoder.encode(plainKey))
                .location(request.location())
                .active(request.active() == null || request.active())
                .build();
        Device saved = deviceRepository.save(device);
        return new DeviceKeyResponse(saved.getId(), saved.getDeviceCode(), plainKey);
    }

    @Override
    @Transactional
    public DeviceResponse update(Long id, DeviceRequest request) {
        Device device = findEntity(id);
        // The existence check runs only when the code actually changes; otherwise saving a device
        // under its own current code would find itself and be rejected.
        if (!device.getDeviceCode().equals(request.deviceCode())
                && deviceRepository.existsByDeviceCode(request.deviceCode())) {
            throw new BadRequestException("Device code already exists: " + request.deviceCode());
        }
        // The key is not touched here; only regenerateKey replaces it.
        device.setDeviceCode(request.deviceCode());
        device.setDeviceName(request.deviceName());
        device.setDeviceType(request.deviceType());
        device.setLocation(request.location());
        if (request.active() != null) {
            device.setActive(request.active());
        }
        return toResponse(deviceRepository.save(device));
    }

    @Override
    @Transactional
    public DeviceKeyResponse regenerateKey(Long id) {
        Device device = findEntity(id);
        String plainKey = generateKey();
        // Overwrites the stored encoding, so the stored value no longer corresponds to the
        // previous key once this save commits.
        device.setDeviceKey(passwordEncoder.encode(plainKey));
        deviceRepository.save(device);
        return new DeviceKeyResponse(device.getId(), device.getDeviceCode(), plainKey);
    }

    @Override
    @Transactional
    public void delete(Long id) {
        Device device = findEntity(id);
        deviceRepository.delete(device);
    }

    @Override
    public DeviceResponse getById(Long id) {
        return toResponse(findEntity(id));
    }

    @Override
    public PageResponse<DeviceResponse> search(String search, Pageable pageable) {
        var page = StringUtils.hasText(search)
                ? deviceRepository.findByDeviceNameContainingIgnoreCase(search, pageable)
                : deviceRepository.findAll(pageable);
        return PageResponse.from(page.map(this::toResponse));
    }

    private String generateKey() {
        // 32 random bytes are 256 bits, which encode to 43 URL-safe Base64 characters (32 × 8 / 6
        // rounds up to 43), with no '=' padding and no '+' or '/' characters.
        byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private Device findEntity(Long id) {
        return deviceRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Device not found with id: " + id));
    }

    /**
     * Leaves out deviceKey, so the encoded secret never appears in read or update responses;
     * lastSeenAt is passed through as stored.
     */
    private DeviceResponse toResponse(Device device) {
        return new DeviceResponse(
                device.getId(),
                device.getDeviceCode(),
                device.getDeviceName(),
                device.getDeviceType(),
                device.getLocation(),
                device.isActive(),
                device.getLastSeenAt()
        );
    }
}
