/*
 * Channel creation request holding the channel and its invited participants, with a lookup of one
 * invitee by username.
 */
package com.solnoza.wschat.model.messages;

import com.solnoza.wschat.model.Channel;
import com.solnoza.wschat.model.Participant;
import com.solnoza.wschat.model.messages.enums.MessageType;
import com.mongodb.lang.Nullable;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateChannelMessage extends Message {

    private List<Participant> invitees;

    private Channel channel;

    public CreateChannelMessage() {
        super(MessageType.CREATE_CHANNEL_REQUEST);
    }

    /**
     * Returns null when the list is null or empty, or when no invitee matches. If several invitees
     * share the username, the first in list order wins.
     */
    @Nullable
    public Participant findInviteByUser(String senderName) {
        if (invitees == null || invitees.isEmpty())
            return null;
        return invitees.stream().filter(it -> it.getUsername().equals(senderName))
                .findFirst()
                .orElse(null);
    }

}
