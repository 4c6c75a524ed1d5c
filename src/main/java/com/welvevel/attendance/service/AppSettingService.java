package com.welvevel.attendance.service;

import com.welvevel.attendance.entity.AppSetting;

import java.util.List;

/**
 * Key-value settings grouped by category. A stored blank value reads as missing, and a blank
 * update never overwrites a secret entry.
 */
public interface AppSettingService {

    /**
     * Get a single setting value.
     * Returns null if not found or blank.
     */
    String getValue(String key);

    /**
     * Get a setting value with a fallback default.
     */
    String getValue(String key, String defaultValue);

    /**
     * Return all settings in a category, ordered by key.
     */
    List<AppSetting> getByCategory(String category);

    /**
     * Update a setting value.
     * Skips update for secret fields if value is blank (protects existing key from being wiped).
     */
    AppSetting update(String key, String value);
}
