/*
 * Base unchecked exception that records a failed message's context when it is built: the payload,
 * an optional processor label, the cause, its ExceptionType and ServiceType, the local time, and
 * the cause's printed stack trace as text. Lombok generates a getter for each field.
 */
package com.solnoza.wschat.exceptions;

import com.solnoza.wschat.exceptions.enums.ExceptionType;
import com.solnoza.wschat.exceptions.enums.ServiceType;
import com.solnoza.wschat.model.messages.Message;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;

import lombok.Getter;

@Getter
public class GeneralMessagingException extends RuntimeException {

    /**
     * Transient, so Java serialization of the exception skips the message object.
     */
    private final transient Message payload;
    private final String processor;
    private final Exception exception;
    private final ExceptionType type;
    private final LocalDateTime errorTime;
    private final ServiceType serviceType;
    private final String stackTraceLog;

    public GeneralMessagingException(Message payload, String processor, Exception exception, ExceptionType type, ServiceType serviceType) {
        // The cause must not be null, because its message becomes this exception's message and its
        // trace is printed below.
        super(exception.getMessage());
        this.errorTime = LocalDateTime.now();
        this.payload = payload;
        this.processor = processor;
        this.exception = exception;
        this.type = type;
        this.serviceType = serviceType;
        this.stackTraceLog = stackTrace(exception);
    }

    public GeneralMessagingException(Message payload, Exception exception, ExceptionType type, ServiceType serviceType) {
        this(payload, null, exception, type, serviceType);
    }

    /**
     * Prints the trace, including any chained causes, into an in-memory writer and returns the
     * collected text.
     */
    protected String stackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
}
