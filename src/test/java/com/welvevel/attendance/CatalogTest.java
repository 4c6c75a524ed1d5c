/*
 * Covers the course, batch and device endpoints: course create, read, update, search and delete,
 * batch validation, the conflict when deleting a course that has a batch, and device key
 * regeneration and code uniqueness. Each test creates its own uniquely named rows through the
 * IntegrationTest helpers, so the tests can share one database. The STAFF user named
 * "staff-catalog" is created by whichever test runs first, and the other test only logs in as it.
 */
package com.welvevel.attendance;

import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Courses, batches and devices. */
class CatalogTest extends IntegrationTest {

    @Test
    void courseIsCreatedFoundListedUpdatedAndDeleted() throws Exception {
        String token = staffToken("staff-catalog");
        // The new course has a unique name, fees of 1500 and a duration of six months, and the
        // test gets back its id.
        long id = createCourse(token);
        send(get("/api/courses/" + id), token, null).andExpect(jsonPath("$.active").value(true));
        send(put("/api/courses/" + id), token, Map.of("name", "Physics Advanced", "fees", 2000,
                "durationValue", 3, "durationUnit", "MONTHS")).andExpect(jsonPath("$.fees").value(2000));
        // "physics adv" finds the renamed "Physics Advanced" even though the case differs. The id
        // is cast to int because JsonPath returns Integer for small numbers, and hasItem compares
        // with equals.
        send(get("/api/courses?search=physics adv"), token, null)
                .andExpect(jsonPath("$.content[*].id", hasItem((int) id)));
        send(delete("/api/courses/" + id), token, null).andExpect(status().isNoContent());
        // A deleted course answers 404.
        send(get("/api/courses/" + id), token, null).andExpect(status().isNotFound());
    }

    @Test
    void batchBelongsToACourseWhichThenCannotBeDeleted() throws Exception {
        String token = staffToken("staff-catalog");
        long courseId = createCourse(token);
        long batchId = createBatch(token, courseId, "09:00", "MON,WED,FRI");
        // The course is brand new, so filtering by it gives exactly the one batch just made.
        send(get("/api/batches?courseId=" + courseId), token, null)
                .andExpect(jsonPath("$.totalElements").value(1))
                .andExpect(jsonPath("$.content[0].id").value(batchId));
        // A start time equal to the end time is refused, so the start must be strictly earlier.
        send(post("/api/batches"), token, Map.of("name", "Backwards", "courseId", courseId,
                "startTime", "11:00", "endTime", "11:00"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Batch start time must be before end time"));
        // The course now has a batch, so deleting it answers 409.
        send(delete("/api/courses/" + courseId), token, null).andExpect(status().isConflict());
    }

    @Test
    void deviceKeyWorksUntilRegeneratedAndCodesAreUnique() throws Exception {
        String token = adminToken();
        // The array holds the device code, the plain key and the id.
        String[] device = createDevice(token, "FACE");
        String code = read(createStudent(token, "Key Tester", null), "$.studentCode");
        LocalDateTime time = LocalDateTime.now().minusDays(1);
        // punch sends the device code in the body and the key in the X-Device-Key header, with no
        // bearer token.
        punch(device, code, "IN", time.toString()).andExpect(status().isOk());

        // The renewed array keeps the same device code but takes the new key, which comes from the
        // regenerate-key call on the device id.
        String[] renewed = {device[0], read(send(post("/api/devices/" + device[2] + "/regenerate-key"), token, null)
                .andExpect(status().isOk()), "$.deviceKey")};
        // After regeneration the old key is refused.
        punch(device, code, "OUT", time.plusHours(1).toString()).andExpect(status().isUnauthorized());
        punch(renewed, code, "OUT", time.plusHours(2).toString()).andExpect(status().isOk());

        // Reusing an existing device code is a 400, even with a different device type.
        send(post("/api/devices"), token, Map.of("deviceCode", device[0], "deviceName", "Copy",
                "deviceType", "RFID")).andExpect(status().isBadRequest());
    }
}
