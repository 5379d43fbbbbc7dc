package com.solnoza.wschat.model.request;

import com.solnoza.wschat.model.messages.enums.MessageType;

import lombok.Getter;
import lombok.Setter;

/**
 * What a client sends to /app/chat.sendMessage; the payload is converted to the message class of
 * its type by MessageProcessor.
 */
@Getter
@Setter
public class MessageRequest {
    private MessageType type;
    private Object payload;
}
