/*
 * Gender values, stored by name on the student record.
 */
package com.welvevel.attendance.entity;

public enum Gender {
    MALE, FEMALE, OTHER
}
