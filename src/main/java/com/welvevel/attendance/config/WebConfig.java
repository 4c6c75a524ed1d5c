package com.welvevel.attendance.config;

import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfig implements WebMvcConfigurer {

    @Value("${app.upload.student-photo-dir}")
    private String studentPhotoDir;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Serve uploaded student photos from the configured upload directory.
        String location = "file:" + Paths.get(studentPhotoDir).toAbsolutePath().normalize() + "/";
        // A relative setting resolves against the working directory at startup, and the trailing
        // slash makes Spring treat the location as a folder, so /uploads/students/a.jpg serves
        // a.jpg from it.
        registry.addResourceHandler("/uploads/students/**")
                .addResourceLocations(location);
    }
}
