/*
 * Wraps a failure as a GeneralMessagingException whose type is always WHEN_CREATING_CHANNEL, so
 * callers pass only the payload, cause and service.
 */
package com.solnoza.wschat.exceptions;

import com.solnoza.wschat.exceptions.enums.ExceptionType;
import com.solnoza.wschat.exceptions.enums.ServiceType;
import com.solnoza.wschat.model.messages.Message;

public class CreateChannelException extends GeneralMessagingException {

    public CreateChannelException(Message message, Exception e, ServiceType serviceType) {
        super(message, e, ExceptionType.WHEN_CREATING_CHANNEL, serviceType);
    }
}
