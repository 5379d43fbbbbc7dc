/*
 * Chat message carrying content, participants and per-owner details, and deriving the conversation
 * key that groups related messages. initialize delegates to createChatKey, which uses the receiver
 * as the key for group messages and otherwise a SHA-256 hex digest of the two ordered names.
 * Sender, receiver and the inherited isGroup flag must therefore be set before initialize is
 * called. The participant and owner-detail lists start null and are created on the first add.
 */
package com.solnoza.wschat.model.messages;

import com.solnoza.wschat.exceptions.ChatKeyGenerationException;
import com.solnoza.wschat.model.MessageOwnerDetail;
import com.solnoza.wschat.model.Participant;
import com.solnoza.wschat.model.messages.enums.MessageType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ChatMessage extends Message {

    private String chatKey;

    private String messageId;

    private String content;

    private boolean messageDeleted = false;

    private List<Participant> participants;

    private List<MessageOwnerDetail> messageOwnerDetails;

    private LocalDateTime sendTime;


    public ChatMessage() {
        super(MessageType.CHAT_MESSAGE);
    }

    /**
     * A null isGroup counts as a private chat. In that case a null sender or receiver throws
     * NullPointerException from compareTo.
     */
    public void createChatKey() {
        if (Boolean.TRUE.equals(isGroup))
            chatKey = receiver;
        else {
            // order the two names so both sides of a private chat get the same key
            String combined = sender.compareTo(receiver) < 0
                    ? sender + "-" + receiver
                    : receiver + "-" + sender;
            hash(combined);
        }
    }

    private void hash(String combined) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset. The 32-byte digest becomes 64 lowercase
            // hex characters, two per byte via %02x.
            byte[] hashBytes = messageDigest.digest(combined.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes)
                hexString.append(String.format("%02x", b));
            chatKey = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new ChatKeyGenerationException(e.getMessage());
        }
    }

    /**
     * In a private chat this returns whichever name is not owner. For example, sender alice,
     * receiver bob and owner bob gives alice.
     */
    public String findTitle(String owner) {
        if (Boolean.TRUE.equals(isGroup)) {
            return channelName;
        }
        return sender.equals(owner) ? receiver : sender;

    }

    public void initialize() {
        createChatKey();
    }

    public void addMessageOwnerDetail(final MessageOwnerDetail messageOwnerDetail) {
        if (messageOwnerDetails == null)
            messageOwnerDetails = new ArrayList<>();
        messageOwnerDetails.add(messageOwnerDetail);
    }

    public void addParticipants(final Participant participant) {
        if (participants == null)
            participants = new ArrayList<>();
        participants.add(participant);
    }

}
