package com.welvevel.attendance.exception;

/** Answered as 400 with its message. */
public class BadRequestException extends RuntimeException {

    public BadRequestException(String message) {
        super(message);
    }
}
