/*
 * Builder-made error record with where the failure happened, its service and exception types,
 * message, numeric code, time, request payload and stack trace text.
 */
package com.solnoza.wschat.model;

import com.solnoza.wschat.exceptions.enums.ExceptionType;
import com.solnoza.wschat.exceptions.enums.ServiceType;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
public class Error {
    private String processor;
    private ServiceType serviceType;
    private ExceptionType errorType;
    private String message;
    private int code;
    private LocalDateTime errorTime;
    private Object requestPayload;
    private String stackTrace;
}
