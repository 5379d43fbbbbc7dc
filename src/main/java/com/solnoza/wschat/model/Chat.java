/*
 * A conversation holding participants and a growing list of message histories. Messages are
 * appended, filtered per viewer to hide deleted ones, and scanned to find the time of the latest
 * message.
 */
package com.solnoza.wschat.model;

import com.solnoza.wschat.model.messages.ChatMessage;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class Chat extends BaseModel {

    private String chatKey;
    private Boolean groupChat;
    private LocalDateTime lastMessageTime;
    private List<Participant> participants;
    private List<MessageHistory> messages = new ArrayList<>();

    public void addMessageHistory(MessageHistory messageHistory) {
        // Recreates the list if a setter left it null, so appending always works.
        if (messages == null) {
            messages = new ArrayList<>();
        }
        this.messages.add(messageHistory);
    }

    /**
     * Keeps a history only if this owner has not deleted it and it is not deleted for everyone;
     * the returned list is unmodifiable.
     */
    public List<MessageHistory> fetchMessageHistoryNotDeletedByOwnerAndNotDeletedForAll(String messageOwner) {
        return messages.stream()
                .filter(messageHistory ->
                        !messageHistory.isDeletedByOwner(messageOwner) &&
                                !messageHistory.isDeletedForAll())
                .toList();
    }

    /**
     * Takes the greatest sendTime across all messages; with no messages, lastMessageTime keeps its
     * previous value.
     */
    public void calculateLastMessageTime() {
        // Find the latest message based on sendTime
        Optional<ChatMessage> latestMessage = messages.stream()
                .map(MessageHistory::getMessage) // Map to ChatMessage
                .max(Comparator.comparing(ChatMessage::getSendTime)); // Find the latest sendTime

        latestMessage.ifPresent(chatMessage -> {
            this.lastMessageTime = chatMessage.getSendTime();
        });

    }
}
