/*
 * Wraps a cause as a GeneralMessagingException whose type is always WHEN_DELETING_CHANNEL; the
 * two-argument constructor delegates with a null payload, so getPayload returns null there.
 */
package com.solnoza.wschat.exceptions;

import com.solnoza.wschat.exceptions.enums.ExceptionType;
import com.solnoza.wschat.exceptions.enums.ServiceType;
import com.solnoza.wschat.model.messages.Message;

public class FreezeChannelException extends GeneralMessagingException {

    public FreezeChannelException(Message message, Exception e, ServiceType serviceType) {
        super(message, e, ExceptionType.WHEN_DELETING_CHANNEL, serviceType);
    }

    public FreezeChannelException(Exception e, ServiceType serviceType) {
        this(null, e, serviceType);
    }
}
