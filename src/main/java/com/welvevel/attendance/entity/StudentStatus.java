/*
 * Student states, stored by name; reports select students by one state.
 */
package com.welvevel.attendance.entity;

public enum StudentStatus {
    ACTIVE, INACTIVE
}
