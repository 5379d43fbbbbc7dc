/*
 * Delivery receipt of type CHAT_MESSAGE_DELIVERED that names a message id and the time it was
 * delivered.
 */
package com.solnoza.wschat.model.messages;

import com.solnoza.wschat.model.messages.enums.MessageType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeliveredMessage extends Message {

    private String messageId;

    private LocalDateTime deliveredTime;

    public DeliveredMessage() {
        super(MessageType.CHAT_MESSAGE_DELIVERED);
    }

}
