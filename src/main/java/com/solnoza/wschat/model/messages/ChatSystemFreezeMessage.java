/*
 * System message of type SYSTEM_FREEZE_MESSAGE whose only added field is a freeze flag, false by
 * default.
 */
package com.solnoza.wschat.model.messages;

import com.solnoza.wschat.model.messages.enums.MessageType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ChatSystemFreezeMessage extends Message {

    private boolean freeze = false;

    public ChatSystemFreezeMessage() {
        super(MessageType.SYSTEM_FREEZE_MESSAGE);
    }

}
