/*
 * Delivery states, stored by name on a notification log.
 */
package com.welvevel.attendance.entity;

public enum NotificationStatus {
    PENDING, SENT, DELIVERED, READ, FAILED
}
