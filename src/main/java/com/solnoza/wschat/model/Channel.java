/*
 * Channel details with identifiers, route, creator, participants and active/base flags, plus a
 * check for whether a username has already joined.
 */
package com.solnoza.wschat.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class Channel extends BaseModel {
    private String traceId, channelId, channelName, route, createdBy;
    private List<Participant> participants;
    private boolean active = true, base = false;

    /**
     * Returns false when the participant list is null or empty; otherwise it looks for an exact,
     * case-sensitive username match.
     */
    public boolean isClientJoined(String username) {
        if (participants == null || participants.isEmpty()) {
            return false;
        }
        return participants.stream()
                .anyMatch(participant -> participant.getUsername().equals(username));
    }
}
