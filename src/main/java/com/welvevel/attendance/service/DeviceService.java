package com.welvevel.attendance.service;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.device.DeviceKeyResponse;
import com.welvevel.attendance.dto.device.DeviceRequest;
import com.welvevel.attendance.dto.device.DeviceResponse;

import org.springframework.data.domain.Pageable;

public interface DeviceService {

    /**
     * Creation and regeneration are the only calls that return a raw key. Punches are checked
     * against the encoded form with the password encoder.
     */
    DeviceKeyResponse create(DeviceRequest request);

    DeviceResponse update(Long id, DeviceRequest request);

    /** Issue a new API key and return it once (the raw key is not stored). */
    DeviceKeyResponse regenerateKey(Long id);

    void delete(Long id);

    DeviceResponse getById(Long id);

    PageResponse<DeviceResponse> search(String keyword, Pageable pageable);
}
