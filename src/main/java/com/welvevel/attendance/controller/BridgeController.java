/*
 * Lets an external bridge process fetch the e-TimeOffice connection and polling settings by
 * presenting a shared key that is itself a stored setting. The key is checked first, and the
 * settings read after it fall back to fixed defaults.
 */
package com.welvevel.attendance.controller;

import com.welvevel.attendance.exception.BadRequestException;
import com.welvevel.attendance.service.AppSettingService;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/bridge")
@RequiredArgsConstructor
public class BridgeController {

    private final AppSettingService appSettingService;

    @GetMapping("/etimeoffice-config")
    public Map<String, Object> getETimeOfficeConfig(@RequestHeader("X-Bridge-Key") String bridgeKey) {
        String storedKey = appSettingService.getValue("etimeoffice.bridge_key", "");
        // An empty stored key makes every request fail, so the endpoint stays closed until
        // etimeoffice.bridge_key is set. Because the header is required, Spring rejects a request
        // without it before this check runs.
        if (!StringUtils.hasText(storedKey) || !storedKey.equals(bridgeKey)) {
            throw new BadRequestException("Invalid or missing bridge key");
        }
        // Every value is sent as a string, including the numbers and the enabled flag; for
        // example, the poll interval is "300" when none is stored.
        return Map.of(
                "corporateId",          appSettingService.getValue("etimeoffice.corporate_id", ""),
                "username",             appSettingService.getValue("etimeoffice.username", ""),
                "password",             appSettingService.getValue("etimeoffice.password", ""),
                "apiBaseUrl",           appSettingService.getValue("etimeoffice.api_base_url", "https://api.etimeoffice.com/api"),
                "pollIntervalSeconds",  appSettingService.getValue("etimeoffice.poll_interval_seconds", "300"),
                "lookbackDays",         appSettingService.getValue("etimeoffice.lookback_days", "1"),
                "studentCodePrefix",    appSettingService.getValue("etimeoffice.student_code_prefix", "ST"),
                "enabled",              appSettingService.getValue("etimeoffice.enabled", "false")
        );
    }
}
