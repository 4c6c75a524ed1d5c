/*
 * Gives the two directions a punch can have, which Attendance stores by name.
 */
package com.welvevel.attendance.entity;

public enum AttendanceType {
    IN, OUT
}
