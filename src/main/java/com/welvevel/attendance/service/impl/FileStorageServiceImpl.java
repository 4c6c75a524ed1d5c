/*
 * Saves uploaded student photos under a configured directory and returns a public path for each
 * one. The constructor resolves that directory to an absolute, normalized path and creates it at
 * startup. storeStudentPhoto checks the upload and takes the extension from the original filename.
 * It then writes the bytes under a new unique name and returns a path beginning with
 * /uploads/students/.
 */
package com.welvevel.attendance.service.impl;

import com.welvevel.attendance.exception.BadRequestException;
import com.welvevel.attendance.service.FileStorageService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileStorageServiceImpl implements FileStorageService {

    /**
     * Compared with the client-declared content type by exact match, so a value carrying
     * parameters such as a charset fails the check.
     */
    private static final Set<String> ALLOWED_CONTENT_TYPES = Set.of(
            MediaType.IMAGE_JPEG_VALUE,
            MediaType.IMAGE_PNG_VALUE,
            "image/webp"
    );

    /**
     * Matched as a suffix of the lowercased name, so "photo.JPEG" yields ".jpeg".
     */
    private static final List<String> ALLOWED_EXTENSIONS = List.of(".jpg", ".jpeg", ".png", ".webp");

    private final Path studentPhotoDir;

    public FileStorageServiceImpl(@Value("${app.upload.student-photo-dir}") String studentPhotoDir) {
        // Normalizing here matters because the containment check in storeStudentPhoto compares
        // against this exact path.
        this.studentPhotoDir = Paths.get(studentPhotoDir).toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.studentPhotoDir);
        } catch (IOException ex) {
            throw new IllegalStateException("Could not initialize student photo upload directory", ex);
        }
    }

    @Override
    public String storeStudentPhoto(String studentCode, MultipartFile file) {
        if (file == null || file.isEmpty()) {
            throw new BadRequestException("Photo file is required");
        }
        if (!ALLOWED_CONTENT_TYPES.contains(file.getContentType())) {
            throw new BadRequestException("Only JPEG, PNG or WEBP images are allowed");
        }
        String extension = resolveExtension(file.getOriginalFilename());
        // The random UUID gives every upload its own name, so repeat uploads for one student do
        // not collide. The stored extension comes from the filename, not the content type.
        String filename = studentCode + "-" + UUID.randomUUID() + extension;
        Path target = studentPhotoDir.resolve(filename).normalize();
        // Rejects names that would land outside the upload directory itself. For example, a
        // studentCode of "a/b" resolves into subdirectory "a", whose path differs from the upload
        // directory, so it is refused before anything is written.
        if (!target.getParent().equals(studentPhotoDir)) {
            throw new BadRequestException("Invalid file name");
        }
        try (InputStream in = file.getInputStream()) {
            // Without a REPLACE_EXISTING option, copy fails if the target already exists, and that
            // failure surfaces as IllegalStateException.
            Files.copy(in, target);
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to store student photo", ex);
        }
        // The returned path contains only the generated filename, not the location on disk.
        return "/uploads/students/" + filename;
    }

    private String resolveExtension(String originalFilename) {
        if (!StringUtils.hasText(originalFilename)) {
            throw new BadRequestException("Photo file name is required");
        }
        String lower = originalFilename.toLowerCase();
        return ALLOWED_EXTENSIONS.stream().filter(lower::endsWith).findFirst()
                .orElseThrow(() -> new BadRequestException("Unsupported file extension. Allowed: jpg, jpeg, png, webp"));
    }
}
