/*
 * Runs the authentication endpoints end to end: login as the seeded admin, refresh, logout,
 * refusal of bad credentials and tokens, role checks and password change. Each test chains the
 * send and read helpers from IntegrationTest. A token read from one JSON response goes into the
 * Authorization header of the next request. STAFF users come from staffToken, which creates them
 * with the password "staff-pass" the first time a name is used.
 */
package com.welvevel.attendance;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

class AuthTest extends IntegrationTest {

    @Test
    void seededAdminLogsInRefreshesAndLogsOut() throws Exception {
        // The login response holds both an access token and a refresh token, and the role check
        // shows the seeded account is ADMIN.
        ResultActions login = send(post("/api/auth/login"), null, Map.of("username", "admin", "password", "admin123"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.tokenType").value("Bearer"))
                .andExpect(jsonPath("$.user.role").value("ADMIN"));
        String token = read(login, "$.accessToken");
        String refreshToken = read(login, "$.refreshToken");
        send(get("/api/auth/me"), token, null).andExpect(jsonPath("$.username").value("admin"));
        // The second test shows a STAFF token gets 403 on this path, so 200 here shows the ADMIN
        // role reaches it.
        send(get("/api/settings/whatsapp"), token, null).andExpect(status().isOk());

        // Refresh sends no bearer header, only the refresh token in the body, and answers with a
        // new access token.
        String refreshed = read(send(post("/api/auth/refresh"), null, Map.of("refreshToken", refreshToken))
                .andExpect(status().isOk()), "$.accessToken");
        send(get("/api/auth/me"), refreshed, null).andExpect(status().isOk());

        // Logout takes the refresh token in its body, and the next line shows that same token is
        // refused with 401 from then on.
        send(post("/api/auth/logout"), token, Map.of("refreshToken", refreshToken)).andExpect(status().isNoContent());
        send(post("/api/auth/refresh"), null, Map.of("refreshToken", refreshToken)).andExpect(status().isUnauthorized());
    }

    @Test
    void badCredentialsAndTokensAnswer401AndMissingRolesAnswer403() throws Exception {
        send(post("/api/auth/login"), null, Map.of("username", "admin", "password", "wrong"))
                .andExpect(status().isUnauthorized());
        send(post("/api/auth/login"), null, Map.of("username", "nobody", "password", "admin123"))
                .andExpect(status().isUnauthorized());
        // A refresh token that was never issued is refused like a revoked one.
        send(post("/api/auth/refresh"), null, Map.of("refreshToken", "never-issued"))
                .andExpect(status().isUnauthorized());
        send(get("/api/notifications"), null, null).andExpect(status().isUnauthorized());
        // A malformed bearer value gets 401, the same as having no header at all.
        send(get("/api/notifications"), "not.a.jwt", null).andExpect(status().isUnauthorized());

        // STAFF may read notifications, but settings, devices and audit logs each answer 403.
        String staff = staffToken("staff-auth");
        send(get("/api/notifications"), staff, null).andExpect(status().isOk());
        send(get("/api/settings/whatsapp"), staff, null).andExpect(status().isForbidden());
        send(get("/api/devices"), staff, null).andExpect(status().isForbidden());
        send(get("/api/audit-logs"), staff, null).andExpect(status().isForbidden());
    }

    @Test
    void changePasswordNeedsTheCurrentOneAndReplacesIt() throws Exception {
        String token = staffToken("staff-password");
        // A wrong current password is a 400, not a 401, so the same access token still works for
        // the next request.
        send(post("/api/auth/change-password"), token, Map.of("currentPassword", "wrong", "newPassword", "new-pass"))
                .andExpect(status().isBadRequest());
        send(post("/api/auth/change-password"), token, Map.of("currentPassword", "staff-pass", "newPassword", "new-pass"))
                .andExpect(status().isNoContent());
        // The old password no longer logs in, and the login helper asserts 200 for the new one.
        send(post("/api/auth/login"), null, Map.of("username", "staff-password", "password", "staff-pass"))
                .andExpect(status().isUnauthorized());
        login("staff-password", "new-pass");
    }
}
