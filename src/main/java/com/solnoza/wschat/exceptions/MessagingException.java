/*
 * Unchecked exception that bundles the message being processed, the underlying exception, an error
 * category, the originating service and its creation time, with Lombok getters.
 */
package com.solnoza.wschat.exceptions;

import com.solnoza.wschat.model.messages.Message;

import java.time.LocalDateTime;

import lombok.Getter;

@Getter
public class MessagingException extends RuntimeException {

    private final transient Message payload;
    private final Exception exception;
    private final ExceptionType type;
    private final LocalDateTime errorTime;
    private final ServiceType serviceType;

    public MessagingException(Message payload, Exception e, ExceptionType errorType, ServiceType serviceType) {
        // Copies only the cause's message text; e must not be null, and the cause is kept in the
        // exception field, not passed to super.
        super(e.getMessage());
        this.payload = payload;
        this.exception = e;
        this.type = errorType;
        this.errorTime = LocalDateTime.now();
        this.serviceType = serviceType;
    }

}
