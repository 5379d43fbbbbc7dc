/*
 * Contract for Chat documents. It lists a user's chats and checks a chat exists by chat key. It
 * appends message history and updates one owner's delivered or seen state, or the time of either,
 * inside a chat. It also soft-deletes one user's history or one message for everyone.
 */
package com.solnoza.wschat.service;

import com.solnoza.wschat.model.Chat;
import com.solnoza.wschat.model.MessageHistory;

import java.time.LocalDateTime;
import java.util.List;

public interface ChatService extends MongoPersistenceManager<Chat> {

    List<Chat> findChatsByUsername(String username);

    boolean chatExistsByChatKey(String chatKey);

    void pushMessageHistoryByChatKey(String chatKey, MessageHistory messageHistory);

    /**
     * The four per-owner updates name the chat key, the message id and the username, while
     * ChatMessageService's matching updates take only the message id and username.
     */
    void updateMessageOwnerDeliveredStatusByChatKeyAndMessageId(String chatKey, String messageId, String username, boolean isDelivered);

    void updateMessageOwnerSeenStatusByChatKeyAndMessageId(String chatKey, String messageId, String username, boolean seen);

    void updateMessageOwnerDeliveredTimeByChatKeyAndMessageId(String chatKey, String messageId, String username, LocalDateTime deliveredTime);

    void updateMessageOwnerSeenTimeByChatKeyAndMessageId(String chatKey, String messageId, String username, LocalDateTime seenTime);

    /**
     * Takes the username and the chat key, so one participant's history can be cleared while the
     * chat stays for the others.
     */
    boolean deleteMessageHistoryByUsernameAndChatKey(String username, String chatKey);

    boolean deleteMessageForAllChatKeyAndMessageId(String chatKey, String messageId);
}
