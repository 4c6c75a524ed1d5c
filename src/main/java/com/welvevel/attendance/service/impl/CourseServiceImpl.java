/*
 * Creates, updates, deletes, fetches and pages courses, mapping each entity through toResponse so
 * that callers receive CourseResponse records. Id lookups go through findEntity, which turns a
 * missing course into ResourceNotFoundException before any change or delete happens.
 */
package com.welvevel.attendance.service.impl;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.course.CourseRequest;
import com.welvevel.attendance.dto.course.CourseResponse;
import com.welvevel.attendance.entity.Course;
import com.welvevel.attendance.exception.ResourceNotFoundException;
import com.welvevel.attendance.repository.CourseRepository;
import com.welvevel.attendance.service.CourseService;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class CourseServiceImpl implements CourseService {

    private final CourseRepository courseRepository;

    @Override
    @Transactional
    public CourseResponse create(CourseRequest request) {
        Course course = Course.builder()
                .name(request.name())
                .description(request.description())
                .fees(request.fees())
                .durationValue(request.durationValue())
                .durationUnit(request.durationUnit())
                .active(request.active() == null || request.active())
                .build();
        return toResponse(courseRepository.save(course));
    }

    @Override
    @Transactional
    public CourseResponse update(Long id, CourseRequest request) {
        // An unknown id throws here, before any field is touched; after that, every field except
        // active is copied from the request unconditionally.
        Course course = findEntity(id);
        course.setName(request.name());
        course.setDescription(request.description());
        course.setFees(request.fees());
        course.setDurationValue(request.durationValue());
        course.setDurationUnit(request.durationUnit());
        // A null flag keeps the current state, whereas create would have defaulted it to true.
        if (request.active() != null) {
            course.setActive(request.active());
        }
        return toResponse(courseRepository.save(course));
    }

    @Override
    @Transactional
    public void delete(Long id) {
        // Fetching first makes an unknown id raise ResourceNotFoundException before the repository
        // delete runs.
        Course course = findEntity(id);
        courseRepository.delete(course);
    }

    @Override
    public CourseResponse getById(Long id) {
        return toResponse(findEntity(id));
    }

    @Override
    public PageResponse<CourseResponse> search(String search, Pageable pageable) {
        // Text with at least one non-whitespace character filters by a case-insensitive name
        // match, so "java" matches "Core Java". Null or blank text returns all courses for the
        // requested page.
        var page = StringUtils.hasText(search)
                ? courseRepository.findByNameContainingIgnoreCase(search, pageable)
                : courseRepository.findAll(pageable);
        return PageResponse.from(page.map(this::toResponse));
    }

    private Course findEntity(Long id) {
        return courseRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Course not found with id: " + id));
    }

    /**
     * Builds the response from the entity as saved, so callers see the stored active value even
     * when the request omitted it.
     */
    private CourseResponse toResponse(Course course) {
        return new CourseResponse(
                course.getId(),
                course.getName(),
                course.getDescription(),
                course.getFees(),
                course.getDurationValue(),
                course.getDurationUnit(),
                course.isActive()
        );
    }
}
