/*
 * Manages class batches, each tied to a course: creates, updates, deletes, fetches and pages them,
 * returning BatchResponse records rather than entities. create and update both validate the time
 * window first and then resolve the course by id. A bad window therefore fails before any lookup,
 * and an unknown course fails before anything is written. findEntity and findCourse turn missing
 * ids into ResourceNotFoundException, and toResponse flattens each batch together with its course
 * id and name on every read and write path.
 */
package com.welvevel.attendance.service.impl;

import com.welvevel.attendance.dto.PageResponse;
import com.welvevel.attendance.dto.batch.BatchRequest;
import com.welvevel.attendance.dto.batch.BatchResponse;
import com.welvevel.attendance.entity.Batch;
import com.welvevel.attendance.entity.Course;
import com.welvevel.attendance.exception.BadRequestException;
import com.welvevel.attendance.exception.ResourceNotFoundException;
import com.welvevel.attendance.repository.BatchRepository;
import com.welvevel.attendance.repository.CourseRepository;
import com.welvevel.attendance.service.BatchService;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class BatchServiceImpl implements BatchService {

    private final BatchRepository batchRepository;
    private final CourseRepository courseRepository;

    @Override
    @Transactional
    public BatchResponse create(BatchRequest request) {
        // Runs before the course lookup, so a request with both a bad window and an unknown course
        // reports the time error.
        validateTimes(request);
        Course course = findCourse(request.courseId());
        Batch batch = Batch.builder()
                .name(request.name())
                .course(course)
                .teacherName(request.teacherName())
                .startTime(request.startTime())
                .endTime(request.endTime())
                .daysOfWeek(request.daysOfWeek())
                .capacity(request.capacity())
                .active(request.active() == null || request.active())
                .build();
        return toResponse(batchRepository.save(batch));
    }

    @Override
    @Transactional
    public BatchResponse update(Long id, BatchRequest request) {
        validateTimes(request);
        Batch batch = findEntity(id);
        // The course is resolved again on every update, so a batch can move to another course; an
        // unknown courseId throws before any setter below runs.
        Course course = findCourse(request.courseId());
        batch.setName(request.name());
        batch.setCourse(course);
        batch.setTeacherName(request.teacherName());
        batch.setStartTime(request.startTime());
        batch.setEndTime(request.endTime());
        batch.setDaysOfWeek(request.daysOfWeek());
        batch.setCapacity(request.capacity());
        // Unlike create, a null flag here keeps the current active state instead of resetting it
        // to true.
        if (request.active() != null) {
            batch.setActive(request.active());
        }
        return toResponse(batchRepository.save(batch));
    }

    @Override
    @Transactional
    public void delete(Long id) {
        // Looking the batch up first makes an unknown id raise ResourceNotFoundException before
        // the repository delete is reached.
        Batch batch = findEntity(id);
        batchRepository.delete(batch);
    }

    @Override
    @Transactional(readOnly = true)
    public BatchResponse getById(Long id) {
        return toResponse(findEntity(id));
    }

    @Override
    @Transactional(readOnly = true)
    public PageResponse<BatchResponse> search(String search, Long courseId, Pageable pageable) {
        Page<Batch> page;
        // The filters are exclusive and checked in this order: a courseId wins and any search text
        // is then ignored. Text is used only when it has a non-whitespace character, so a blank
        // string falls through to an unfiltered page.
        if (courseId != null) {
            page = batchRepository.findByCourseId(courseId, pageable);
        } else if (StringUtils.hasText(search)) {
            page = batchRepository.findByNameContainingIgnoreCase(search, pageable);
        } else {
            page = batchRepository.findAll(pageable);
        }
        return PageResponse.from(page.map(this::toResponse));
    }

    private void validateTimes(BatchRequest request) {
        // Equal times also fail because isBefore is strict: a 10:00 start with a 10:00 end is
        // rejected.
        if (!request.startTime().isBefore(request.endTime())) {
            throw new BadRequestException("Batch start time must be before end time");
        }
    }

    private Course findCourse(Long courseId) {
        return courseRepository.findById(courseId)
                .orElseThrow(() -> new ResourceNotFoundException("Course not found with id: " + courseId));
    }

    private Batch findEntity(Long id) {
        return batchRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Batch not found with id: " + id));
    }

    private BatchResponse toResponse(Batch batch) {
        // Reads the batch's course for its id and name, so every batch mapped here must have a
        // course set.
        return new BatchResponse(
                batch.getId(),
                batch.getName(),
                batch.getCourse().getId(),
                batch.getCourse().getName(),
                batch.getTeacherName(),
                batch.getStartTime(),
                batch.getEndTime(),
                batch.getDaysOfWeek(),
                batch.getCapacity(),
                batch.isActive()
        );
    }
}
