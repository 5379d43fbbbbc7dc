/*
 * Builds a user's chat list from stored messages. It queries the messages collection for entries
 * the user owns whose chat is not deleted, sorts them by timestamp, groups them by chat key, and
 * turns each group into one Chat. Every stored message is cast to ChatMessage, so any other type
 * fails with ClassCastException.
 */
package com.solnoza.wschat.service.impl;

import com.solnoza.wschat.model.Chat;
import com.solnoza.wschat.model.messages.ChatMessage;
import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.model.statics.CollectionMessageStatics;
import com.solnoza.wschat.service.MessageService;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class MessageServiceImpl implements MessageService {

    private final MongoOperations mongoClient;

    @Override
    public List<Chat> findMessagesByUsername(String username) {
        List<Message> messages = findMessages(username);
        Map<String, List<ChatMessage>> groupedMessages = groupMessagesByChatKey(messages);
        return createChats(groupedMessages);
    }

    private List<Message> findMessages(String username) {
        // Both conditions must hold: the owner equals the username and the chat-deleted flag is
        // false.
        Query query = Query.query(Criteria.where(CollectionMessageStatics.OWNER.propName).is(username)
                .andOperator(Criteria.where(CollectionMessageStatics.CHAT_DELETED.propName).is(false)));

        return mongoClient.find(query, Message.class, CollectionMessageStatics.COLLECTION_MESSAGES.propName);
    }

    private Map<String, List<ChatMessage>> groupMessagesByChatKey(List<Message> messages) {
        // Sorting happens before grouping, and groupingBy keeps encounter order, so each chat's
        // list is in timestamp order. For example, A(t=1,k1), C(t=2,k2), B(t=3,k1) gives k1:[A,B]
        // and k2:[C]. The order of the chats themselves comes from the map.
        return messages.stream()
                .map(ChatMessage.class::cast)
                .sorted(Comparator.comparing(Message::getTimestamp))
                .collect(Collectors.groupingBy(ChatMessage::getChatKey));
    }

    private List<Chat> createChats(Map<String, List<ChatMessage>> groupedMessages) {
        return groupedMessages.keySet().stream()
                .map(chatKey -> {
                    Chat chat = new Chat();
                    // The chat fields are overwritten for each message, so the last message, which
                    // has the latest timestamp, sets the key, id, title and group flag. Deleted
                    // messages still set these fields but are left out of the list, so a chat
                    // whose messages are all deleted comes back with an empty message list.
                    groupedMessages.get(chatKey)
                            .forEach(chatMessage -> {
                                chat.setChatKey(chatMessage.getChatKey());
                                chat.setChatId(chatMessage.getChatId());
                                chat.setTitle(chatMessage.findTitle());
                                chat.setGroupChat(chatMessage.getIsGroup());
                                if (!chatMessage.isMessageDeleted()) {
                                    chat.getMessages().add(chatMessage);
                                }
                            });
                    return chat;
                })
                .toList();
    }

}
