/*
 * Login roles, stored by name on each user.
 */
package com.welvevel.attendance.entity;

public enum Role {
    ADMIN, STAFF
}
