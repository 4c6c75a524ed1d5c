/*
 * Outcome codes: processed, or rejected as an unknown device, unknown student or duplicate.
 */
package com.welvevel.attendance.entity;

public enum ProcessedStatus {
    PROCESSED, REJECTED_UNKNOWN_DEVICE, REJECTED_UNKNOWN_STUDENT, REJECTED_DUPLICATE
}
