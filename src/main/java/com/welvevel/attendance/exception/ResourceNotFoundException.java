package com.welvevel.attendance.exception;

/** Answered as 404 with its message. */
public class ResourceNotFoundException extends RuntimeException {

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
