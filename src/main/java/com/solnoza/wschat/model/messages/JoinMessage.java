/*
 * Join-channel message that carries the route of the channel to join.
 */
package com.solnoza.wschat.model.messages;

import com.solnoza.wschat.model.messages.enums.MessageType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JoinMessage extends Message {
    private String route;
    /**
     * When true, JoinMessageProcessor sends no join notice and adds no participant.
     */
    private boolean baseRoute;

    public JoinMessage() {
        super(MessageType.JOIN_CHANNEL);
    }
}
