/*
 * Channel invitation of type INVITE_CHANNEL carrying a route string and the READ or WRITE
 * permissions attached to it.
 */
package com.solnoza.wschat.model.messages;

import com.solnoza.wschat.model.enums.Permission;
import com.solnoza.wschat.model.messages.enums.MessageType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InviteChannelMessage extends Message {

    private String route;

    private List<Permission> permissions;

    public InviteChannelMessage() {
        super(MessageType.INVITE_CHANNEL);
    }

}
