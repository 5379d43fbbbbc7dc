/*
 * Message of type WRITE_CHAT_MESSAGE carrying a single writing flag, false until set.
 */
package com.solnoza.wschat.model.messages;

import com.solnoza.wschat.model.messages.enums.MessageType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WriteChatMessage extends Message {

    private boolean writing;

    public WriteChatMessage() {
        super(MessageType.WRITE_CHAT_MESSAGE);
    }

}
