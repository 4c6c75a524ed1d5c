/*
 * Reads and writes key-value application settings through AppSettingRepository, looked up by
 * setting key. Reads treat a missing row and a blank stored value the same way and return the
 * caller's default. Updates reject unknown keys and leave secret settings untouched when the new
 * value is blank.
 */
package com.welvevel.attendance.service.impl;

import com.welvevel.attendance.entity.AppSetting;
import com.welvevel.attendance.exception.ResourceNotFoundException;
import com.welvevel.attendance.repository.AppSettingRepository;
import com.welvevel.attendance.service.AppSettingService;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class AppSettingServiceImpl implements AppSettingService {

    private final AppSettingRepository repo;

    @Override
    @Transactional(readOnly = true)
    public String getValue(String key) {
        return getValue(key, null);
    }

    @Override
    @Transactional(readOnly = true)
    public String getValue(String key, String defaultValue) {
        // Example: a stored value of "  " fails hasText, so getValue(key, "x") returns "x",
        // exactly as it would for a missing row; the single-argument form returns null in both
        // cases.
        return repo.findById(key)
                .map(AppSetting::getValue)
                .filter(StringUtils::hasText)
                .orElse(defaultValue);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AppSetting> getByCategory(String category) {
        return repo.findByCategoryOrderBySettingKeyAsc(category);
    }

    @Override
    @Transactional
    public AppSetting update(String key, String value) {
        AppSetting setting = repo.findById(key)
                .orElseThrow(() -> new ResourceNotFoundException("Setting not found: " + key));

        // Skip blank-value update for secret fields — preserves the existing key in the database
        if (setting.isSecret() && !StringUtils.hasText(value)) {
            // The entity is returned without being saved, so its updatedAt stays unchanged.
            return setting;
        }

        // A null value on a non-secret setting is stored as the empty string; any other value is
        // trimmed before it is stored.
        setting.setValue(value != null ? value.trim() : "");
        setting.setUpdatedAt(LocalDateTime.now());
        return repo.save(setting);
    }
}
