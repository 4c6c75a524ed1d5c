/*
 * Registers one WebClient bean built with default builder settings, with no base URL or default
 * headers, for injection into other beans.
 */
package com.welvevel.attendance.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class WebClientConfig {

    @Bean
    public WebClient webClient() {
        return WebClient.builder().build();
    }
}
