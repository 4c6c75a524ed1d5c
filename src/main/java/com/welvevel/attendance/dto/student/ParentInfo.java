/*
 * Groups a parent's name, mobile and WhatsApp number so they can be nested in StudentResponse.
 */
package com.welvevel.attendance.dto.student;

public record ParentInfo(
        String parentName,
        String parentMobile,
        String parentWhatsappNumber
) {
}
