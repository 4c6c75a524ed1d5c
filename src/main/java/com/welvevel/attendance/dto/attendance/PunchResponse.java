/*
 * Builds the short status and message reply that is returned for a punch.
 */
package com.welvevel.attendance.dto.attendance;

public record PunchResponse(
        String status,
        String message
) {
    public static PunchResponse success() {
        return new PunchResponse("success", "Attendance Recorded Successfully");
    }

    /**
     * The status stays "success" for duplicates, so clients must read the message to tell the two
     * cases apart.
     */
    public static PunchResponse duplicate() {
        return new PunchResponse("success", "Duplicate punch ignored");
    }
}
