/*
 * Drives the student HTTP endpoints through MockMvc, covering create, search, filter, update,
 * delete, validation errors and photo upload. Each test first gets a staff token and passes it to
 * every `send` call. Ids and student codes read back from create responses feed the later requests
 * in the same test.
 */
package com.welvevel.attendance;

import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

class StudentTest extends IntegrationTest {

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    @Test
    void studentsWithParentsAreCreatedSearchedUpdatedAndDeleted() throws Exception {
        String token = staffToken("staff-students");
        long batchId = createBatch(token, createCourse(token), "09:00", "MON");
        String name = unique("Meera");
        // The JSON id is cast through Number, so it converts whether it was read as an Integer or
        // a Long.
        long id = ((Number) read(createStudent(token, name, batchId)
                .andExpect(jsonPath("$.studentCode", startsWith("ST")))
                .andExpect(jsonPath("$.status").value("ACTIVE"))
                .andExpect(jsonPath("$.parent.parentWhatsappNumber").value("98765 43210")), "$.id")).longValue();
        // This second student has no batch, so the batch filter below still expects exactly one
        // match, and its code gives a separate target for the code search.
        String otherCode = read(createStudent(token, unique("Kabir"), null), "$.studentCode");

        // The name is sent upper-cased and the code below lower-cased, so both searches pass only
        // if matching ignores case.
        send(get("/api/students?search=" + name.toUpperCase()), token, null)
                .andExpect(jsonPath("$.totalElements").value(1));
        send(get("/api/students?search=" + otherCode.toLowerCase()), token, null)
                .andExpect(jsonPath("$.content[0].studentCode").value(otherCode));
        send(get("/api/students?batchId=" + batchId), token, null)
                .andExpect(jsonPath("$.totalElements").value(1))
                .andExpect(jsonPath("$.content[0].batchId").value(batchId));

        // The body leaves out batchId, and the response must show no batchId, so an update without
        // it detaches the student from the batch.
        send(put("/api/students/" + id), token, Map.of("fullName", "Meera Iyer", "admissionDate", "2026-06-01",
                "status", "INACTIVE", "parentName", "Latha", "parentWhatsappNumber", "91234 56789"))
                .andExpect(jsonPath("$.status").value("INACTIVE"))
                .andExpect(jsonPath("$.batchId").doesNotExist())
                .andExpect(jsonPath("$.parent.parentName").value("Latha"));
        // After a 204 from the delete, the follow-up GET must return 404.
        send(delete("/api/students/" + id), token, null).andExpect(status().isNoContent());
        send(get("/api/students/" + id), token, null).andExpect(status().isNotFound());
    }

    @Test
    void requestsWithBadFieldsOrUnknownReferencesAreRefused() throws Exception {
        String token = staffToken("staff-students");
        // A number of only a space must fail validation with 400, and the message starts with the
        // field name.
        send(post("/api/students"), token, Map.of("fullName", "No Number", "admissionDate", "2026-06-01",
                "parentName", "P", "parentWhatsappNumber", " "))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message", startsWith("parentWhatsappNumber: Parent WhatsApp number is")));
        // Fields that are otherwise valid but point to an absent batch id give 404, not 400.
        send(post("/api/students"), token, Map.of("fullName", "Lost", "admissionDate", "2026-06-01",
                "parentName", "P", "parentWhatsappNumber", "9876543210", "batchId", 999999))
                .andExpect(status().isNotFound());
    }

    @Test
    void photoIsStoredServedAndOnlyImagesAreAccepted() throws Exception {
        String token = staffToken("staff-students");
        long id = ((Number) read(createStudent(token, unique("Photo"), null), "$.id")).longValue();
        String url = read(send(multipart("/api/students/" + id + "/photo")
                .file(new MockMultipartFile("file", "me.png", "image/png", PNG)), token, null)
                .andExpect(status().isOk()), "$.photoUrl");
        // The photo URL is fetched through `mvc` directly, without the token, and must return the
        // exact uploaded bytes.
        mvc.perform(get(url)).andExpect(status().isOk()).andExpect(content().bytes(PNG));

        // A text/plain upload to the same student is refused with 400.
        send(multipart("/api/students/" + id + "/photo")
                .file(new MockMultipartFile("file", "notes.txt", "text/plain", "hello".getBytes())), token, null)
                .andExpect(status().isBadRequest());
    }
}
