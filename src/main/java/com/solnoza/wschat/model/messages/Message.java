/*
 * Base of every message type here: each subclass passes its fixed MessageType to the constructor,
 * and type cannot change after that. The other fields are mutable through Lombok setters, and
 * changeStatus also sets status.
 */
package com.solnoza.wschat.model.messages;

import com.solnoza.wschat.model.BaseModel;
import com.solnoza.wschat.model.messages.enums.Direction;
import com.solnoza.wschat.model.messages.enums.MessageStatus;
import com.solnoza.wschat.model.messages.enums.MessageType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class Message extends BaseModel {

    protected String traceId;

    protected String sender;

    protected String receiver;

    protected final MessageType type;

    protected MessageStatus status;

    /**
     * Stamped once when the object is built and final, so it holds the construction time, not a
     * later delivery time.
     */
    protected final LocalDateTime serverDeliveredTime = LocalDateTime.now();

    protected Boolean isGroup = Boolean.FALSE;

    protected String channelName;

    protected String channelId;

    private Direction direction;

    public Message(MessageType type) {
        this.type = type;
    }

    public void changeStatus(MessageStatus status) {
        this.status = status;
    }

}
