package com.solnoza.wschat.service;

import com.solnoza.wschat.model.Chat;
import com.solnoza.wschat.model.MessageHistory;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Chat persistence keyed by chat key; status updates address one message in one chat for one
 * receiver.
 */
public interface ChatService extends MongoPersistenceManager<Chat> {

    List<Chat> findChatsByUsername(String receiver);

    boolean chatExistsByChatKey(String chatKey);

    void pushMessageHistoryByChatKey(String chatKey, MessageHistory messageHistory);

    void updateMessageOwnerDeliveredStatusByChatKeyAndMessageId(String receiver, String key, String messageId, boolean isDelivered);

    void updateMessageOwnerSeenStatusByChatKeyAndMessageId(String receiver, String key, String messageId, boolean seen);

    void updateMessageOwnerDeliveredTimeByChatKeyAndMessageId(String receiver, String key, String messageId, LocalDateTime deliveredTime);

    void updateMessageOwnerSeenTimeByChatKeyAndMessageId(String receiver, String key, String messageId, LocalDateTime seenTime);

    /**
     * Takes the receiver and the chat key, so one participant's history can be cleared while the
     * chat stays for the others.
     */
    boolean deleteMessageHistoryByUsernameAndChatKey(String receiver, String key);

    boolean deleteMessageForAllChatKeyAndMessageId(String key, String messageId);
}
