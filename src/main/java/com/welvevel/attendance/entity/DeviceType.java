package com.welvevel.attendance.entity;

/**
 * IMPORT marks an import-source device: the device code that CSV imports are recorded under.
 */
public enum DeviceType {
    FACE, BIOMETRIC, RFID, IMPORT
}
