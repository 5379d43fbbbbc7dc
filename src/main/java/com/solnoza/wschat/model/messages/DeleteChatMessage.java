/*
 * Request to delete one chat message, naming it by message id within the conversation identified
 * by chatKey.
 */
package com.solnoza.wschat.model.messages;

import com.solnoza.wschat.model.messages.enums.MessageType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeleteChatMessage extends Message {

    private String chatKey;

    private String messageId;

    public DeleteChatMessage() {
        super(MessageType.DELETE_CHAT_MESSAGE);
    }

}
