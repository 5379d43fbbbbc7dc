/*
 * Wraps one chat message with per-owner delivery, seen and deletion details and a flag for
 * deletion for everyone; Chat uses these to hide messages.
 */
package com.solnoza.wschat.model;

import com.solnoza.wschat.model.messages.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class MessageHistory extends BaseModel{
    private ChatMessage message;
    private List<MessageOwnerDetail> messageOwnerDetails;
    private boolean deletedForAll = false;

    public void addMessageOwnerDetail(MessageOwnerDetail messageDetail) {
        if (messageOwnerDetails == null) {
            messageOwnerDetails = new ArrayList<>();
        }
        this.messageOwnerDetails.add(messageDetail);
    }


    /**
     * True if any detail for this username is marked deleted. A username with no detail counts as
     * not deleted, and a null detail list throws.
     */
    public boolean isDeletedByOwner(String username) {
        return messageOwnerDetails.stream()
                .filter(owner -> owner.getOwner().getUsername().equals(username))
                .anyMatch(MessageOwnerDetail::isDeleted);
    }
}
