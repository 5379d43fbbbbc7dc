/*
 * Contract for ChatMessage documents addressed by message id. It covers per-owner delivered and
 * seen flags and times, appending owner details, and two soft deletions keyed by chat key.
 * ChatMessageServiceImpl applies each per-owner update to one user's entry in a message's
 * messageOwnerDetails array.
 */
package com.solnoza.wschat.service;

import com.solnoza.wschat.model.MessageOwnerDetail;
import com.solnoza.wschat.model.messages.ChatMessage;

import java.time.LocalDateTime;

public interface ChatMessageService extends MongoPersistenceManager<ChatMessage> {

    ChatMessage findMessageByMessageId(String messageId);

    void pushMessageOwnerDetailByMessageId(String messageId, MessageOwnerDetail messageOwnerDetail);

    /**
     * The username picks which owner entry of the message the update changes.
     */
    void updateMessageOwnerDeliveredStatusByMessageId(String username, String messageId, boolean isDelivered);

    void updateMessageOwnerSeenStatusByMessageId(String username, String messageId, boolean seen);

    void updateMessageOwnerDeliveredTimeByMessageId(String username, String messageId, LocalDateTime deliveredTime);

    void updateMessageOwnerSeenTimeByMessageId(String username, String messageId, LocalDateTime seenTime);

    boolean existsMessageByMessageId(String messageId);

    boolean deleteMessageHistoryByUsernameAndChatKey(String username, String chatKey);

    boolean deleteMessageForAllChatKeyAndMessageId(String chatKey, String messageId);
}
