package com.welvevel.attendance.dto;

import java.util.List;

import org.springframework.data.domain.Page;

/**
 * A page of results without Spring's Page internals in the JSON.
 */
public record PageResponse<T>(
        List<T> content,
        int page,
        int size,
        long totalElements,
        int totalPages
) {
    public static <T> PageResponse<T> from(Page<T> page) {
        return new PageResponse<>(page.getContent(), page.getNumber(), page.getSize(),
                page.getTotalElements(), page.getTotalPages());
    }
}
