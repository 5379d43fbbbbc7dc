/*
 * Read receipt of type SEEN_CHAT_MESSAGE with a message id and seen time; these two fields have
 * getters but no setters.
 */
package com.solnoza.wschat.model.messages;

import com.solnoza.wschat.model.messages.enums.MessageType;

import java.time.LocalDateTime;

import lombok.Getter;

@Getter
public class SeenChatMessage extends Message {

    private String messageId;

    private LocalDateTime seenTime;

    public SeenChatMessage() {
        super(MessageType.SEEN_CHAT_MESSAGE);
    }

}
