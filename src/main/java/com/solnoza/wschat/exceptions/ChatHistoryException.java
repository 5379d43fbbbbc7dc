/*
 * Unchecked chat-history error built on GeneralMessagingException, so it keeps the cause, type,
 * service, time and stack-trace text; the shorter constructor sets the payload to null.
 */
package com.solnoza.wschat.exceptions;

import com.solnoza.wschat.exceptions.enums.ExceptionType;
import com.solnoza.wschat.exceptions.enums.ServiceType;
import com.solnoza.wschat.model.messages.Message;

public class ChatHistoryException extends GeneralMessagingException {

    public ChatHistoryException(Message message, Exception e, ExceptionType type, ServiceType serviceType) {
        super(message, e, type, serviceType);
    }

    public ChatHistoryException(Exception e, ExceptionType type, ServiceType serviceType) {
        this(null, e, type, serviceType);
    }
}
