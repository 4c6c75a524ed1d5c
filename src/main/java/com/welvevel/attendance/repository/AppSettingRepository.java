/*
 * Spring Data access to string-keyed settings, plus a lookup of one category's settings sorted by
 * key.
 */
package com.welvevel.attendance.repository;

import com.welvevel.attendance.entity.AppSetting;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AppSettingRepository extends JpaRepository<AppSetting, String> {

    List<AppSetting> findByCategoryOrderBySettingKeyAsc(String category);
}
