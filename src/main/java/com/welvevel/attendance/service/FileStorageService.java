package com.welvevel.attendance.service;

import org.springframework.web.multipart.MultipartFile;

/**
 * The returned path is the value StudentService.updatePhoto saves on the student record.
 */
public interface FileStorageService {

    /**
     * Store a student photo and return its stored path.
     *
     * @param studentCode used for file naming
     * @param file        multipart image upload
     * @return            path of the stored photo
     */
    String storeStudentPhoto(String studentCode, MultipartFile file);
}
