/*
 * Reads and edits chat documents in the chats collection through MongoOperations. Each chat holds
 * an array of message histories, and each history holds per-owner details. The write methods share
 * one pattern: check the arguments with Spring Assert, select the chat by its key, run updateFirst
 * with array filters, then assert that a document was both matched and modified. Any exception,
 * including a failed assertion, is rethrown as ChatHistoryException tagged with an operation type
 * and CHAT_SERVICE. Both delete methods change the chat first and only then call
 * ChatMessageService. Reads trim each chat's messages for the requesting user.
 */
package com.solnoza.wschat.service.impl;

import com.solnoza.wschat.exceptions.ChatHistoryException;
import com.solnoza.wschat.model.Chat;
import com.solnoza.wschat.model.MessageHistory;
import com.solnoza.wschat.service.ChatMessageService;
import com.solnoza.wschat.service.ChatService;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.mongodb.core.query.UpdateDefinition;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

import static com.solnoza.wschat.exceptions.enums.ExceptionType.WHEN_DELETING_CHAT_HISTORY;
import static com.solnoza.wschat.exceptions.enums.ExceptionType.WHEN_DELETING_MESSAGE_FOR_ALL_CHATS;
import static com.solnoza.wschat.exceptions.enums.ExceptionType.WHEN_FETCHING_CHAT_HISTORY;
import static com.solnoza.wschat.exceptions.enums.ExceptionType.WHEN_PUSHING_MESSAGE_TO_MESSAGE_HISTORY;
import static com.solnoza.wschat.exceptions.enums.ExceptionType.WHEN_UPDATING_MESSAGE_DELIVERED_STATUS;
import static com.solnoza.wschat.exceptions.enums.ExceptionType.WHEN_UPDATING_MESSAGE_DELIVERED_TIME;
import static com.solnoza.wschat.exceptions.enums.ExceptionType.WHEN_UPDATING_MESSAGE_SEEN_STATUS;
import static com.solnoza.wschat.exceptions.enums.ExceptionType.WHEN_UPDATING_MESSAGE_SEEN_TIME;
import static com.solnoza.wschat.exceptions.enums.ServiceType.CHAT_SERVICE;
import static com.solnoza.wschat.model.statics.CollectionChatStatics.CHATS;
import static com.solnoza.wschat.model.statics.CollectionChatStatics.CHAT_KEY;
import static com.solnoza.wschat.model.statics.CollectionMessageStatics.MESSAGES;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;
import static org.springframework.data.mongodb.core.query.Update.update;

/**
 * Lombok builds a constructor for the two final fields, so Spring must supply both collaborators
 * when it creates this service.
 */
@Service
@RequiredArgsConstructor
public class ChatServiceImpl implements ChatService {

    /**
     * In these array-filter paths the leading word is the identifier that the $[detail] or $[msg]
     * placeholder in an update path refers to. MongoDB rejects an update whose filters and
     * placeholders do not pair up, so renaming one side means renaming the other.
     */
    private static final String DETAIL_OWNER_USERNAME = "detail.owner.username";
    private static final String MSG_MESSAGE_MESSAGE_ID = "msg.message.messageId";
    private final MongoOperations mongoClient;
    /**
     * Receives the follow-up delete calls, made only after the chat document itself has been
     * flagged.
     */
    private final ChatMessageService chatMessageService;

    @Override
    public List<Chat> findChatsByUsername(String username) {
        // Validation, the query and the per-user trimming all happen in findChats.
        return findChats(username);
    }

    @Override
    public boolean chatExistsByChatKey(String chatKey) {
        // This check sits outside any try block, so a blank key surfaces as Spring's
        // IllegalArgumentException rather than ChatHistoryException. hasText also rejects a key
        // made only of whitespace.
        Assert.hasText(chatKey, "Chat key cannot be null");
        Query query = query(where(CHAT_KEY.value).is(chatKey));
        return exists(query);
    }

    @Override
    public void pushMessageHistoryByChatKey(String chatKey, MessageHistory messageHistory) {
        try {
            Assert.hasText(chatKey, "Chat key cannot be null");
            Assert.notNull(messageHistory, "Message history cannot be null");
            Query query = query(where(CHAT_KEY.value).is(chatKey));
            // $push appends to the end of the messages array without looking for an equal entry,
            // so pushing the same history twice stores it twice.
            Update update = new Update().push(MESSAGES.value, messageHistory);
            UpdateResult updateResult = updateFirst(query, update);
            // A matched count of 0 means no chat has this key. The assertion then throws
            // IllegalArgumentException, which the catch below wraps.
            Assert.isTrue(updateResult.getMatchedCount() != 0,"Chat message history update failed. Chat not found with chat key: " + chatKey);
            Assert.isTrue(updateResult.getModifiedCount() != 0,"Chat message history update failed. Message cannot push to chat message history with chat key: " + chatKey);
        } catch (Exception e) {
            // Every failure inside the try, from a blank argument to a driver error, leaves as
            // ChatHistoryException built around the caught exception.
            throw new ChatHistoryException(e, WHEN_PUSHING_MESSAGE_TO_MESSAGE_HISTORY, CHAT_SERVICE);
        }
    }

    @Override
    public void updateMessageOwnerDeliveredStatusByChatKeyAndMessageId(String chatKey, String messageId, String username, boolean delivered) {
        try {
            // The chat key, message id and username must each contain text.
            checkCommonRequiredFields(chatKey, messageId, username);
            Query query = query(where(CHAT_KEY.value).is(chatKey));
            // For example, with chatKey k1, messageId m7 and username u1, this sets delivered on
            // each owner-detail entry whose owner.username is u1, in each message of chat k1 whose
            // message.messageId is m7. If two messages share the id, both are updated.
            Update update = update("messages.$[msg].messageOwnerDetails.$[detail].delivered", delivered)
                    .filterArray(where(MSG_MESSAGE_MESSAGE_ID).is(messageId))
                    .filterArray(where(DETAIL_OWNER_USERNAME).is(username));
            // updateFirst limits the write to one chat document, but the array filters still reach
            // every matching element inside it.
            UpdateResult updateResult = updateFirst(query, update);
            Assert.isTrue(updateResult.getMatchedCount() != 0, "Chat message delivered status update failed. Chat message not found with chat key: " + chatKey);
            // MongoDB counts a document as modified only when a value really changes. Setting
            // delivered to the value it already holds therefore reports 0 and throws here, and so
            // does a chat with no message or owner matching the filters.
            Assert.isTrue(updateResult.getModifiedCount() != 0, "Chat message delivered status update failed. Chat message cannot update with message id: " + messageId);
        } catch (Exception e) {
            throw new ChatHistoryException(e, WHEN_UPDATING_MESSAGE_DELIVERED_STATUS, CHAT_SERVICE);
        }
    }

    @Override
    public void updateMessageOwnerSeenStatusByChatKeyAndMessageId(String chatKey, String messageId, String username, boolean seen) {
        try {
            checkCommonRequiredFields(chatKey, messageId, username);
            Query query = query(where(CHAT_KEY.value).is(chatKey));
            // This has the same shape as the delivered-status update but writes the seen flag, so
            // the already-set and no-match cases make the second assertion throw in the same way.
            Update update = update("messages.$[msg].messageOwnerDetails.$[detail].seen", seen)
                    .filterArray(where(MSG_MESSAGE_MESSAGE_ID).is(messageId))
                    .filterArray(where(DETAIL_OWNER_USERNAME).is(username));
            UpdateResult updateResult = updateFirst(query, update);
            Assert.isTrue(updateResult.getMatchedCount() != 0, "Chat message seen status update failed. Chat message not found with chat key: " + chatKey);
            Assert.isTrue(updateResult.getModifiedCount() != 0, "Chat message seen status update failed. Chat message cannot update with message id: " + messageId);
        } catch (Exception e) {
            throw new ChatHistoryException(e, WHEN_UPDATING_MESSAGE_SEEN_STATUS, CHAT_SERVICE);
        }
    }

    @Override
    public void updateMessageOwnerDeliveredTimeByChatKeyAndMessageId(String chatKey, String messageId, String username, LocalDateTime deliveredTime) {
        try {
            checkCommonRequiredFields(chatKey, messageId, username);
            Query query = query(where(CHAT_KEY.value).is(chatKey));
            // Unlike the three identifiers, deliveredTime is not checked before it is written.
            Update update = update("messages.$[msg].messageOwnerDetails.$[detail].deliveredTime", deliveredTime)
                    .filterArray(where(MSG_MESSAGE_MESSAGE_ID).is(messageId))
                    .filterArray(where(DETAIL_OWNER_USERNAME).is(username));
            UpdateResult updateResult = updateFirst(query, update);
            Assert.isTrue(updateResult.getMatchedCount() != 0, "Chat message delivered time update failed. Chat message not found with chat key: " + chatKey);
            // Repeating the call with the same time changes nothing, so it throws here.
            Assert.isTrue(updateResult.getModifiedCount() != 0, "Chat message delivered time update failed. Chat message cannot update with message id: " + messageId);
        } catch (Exception e) {
            throw new ChatHistoryException(e, WHEN_UPDATING_MESSAGE_DELIVERED_TIME, CHAT_SERVICE);
        }
    }

    @Override
    public void updateMessageOwnerSeenTimeByChatKeyAndMessageId(String chatKey, String messageId, String username, LocalDateTime seenTime) {
        try {
            checkCommonRequiredFields(chatKey, messageId, username);
            Query query = query(where(CHAT_KEY.value).is(chatKey));
            // This is the seen-time counterpart of the delivered-time update, with the same checks
            // and the same repeat-call behaviour.
            Update update = update("messages.$[msg].messageOwnerDetails.$[detail].seenTime", seenTime)
                    .filterArray(where(MSG_MESSAGE_MESSAGE_ID).is(messageId))
                    .filterArray(where(DETAIL_OWNER_USERNAME).is(username));
            UpdateResult updateResult = updateFirst(query, update);
            Assert.isTrue(updateResult.getMatchedCount() != 0, "Chat message seen time update failed. Chat message not found with chat key: " + chatKey);
            Assert.isTrue(updateResult.getModifiedCount() != 0, "Chat message seen time update failed. Chat message cannot update with message id: " + messageId);
        } catch (Exception e) {
            throw new ChatHistoryException(e, WHEN_UPDATING_MESSAGE_SEEN_TIME, CHAT_SERVICE);
        }
    }

    @Override
    public boolean deleteMessageHistoryByUsernameAndChatKey(String username, String chatKey) {
        try {
            Assert.hasText(username, "username cannot be null");
            Assert.hasText(chatKey, "chatKey cannot be null");
            Query query = query(where(CHAT_KEY.value).is(chatKey));
            // This flags only this user's own detail as deleted, in every message of the chat
            // whose embedded message.chatKey equals the same key. Other users' detail entries keep
            // their values.
            Update update = update("messages.$[msg].messageOwnerDetails.$[detail].deleted", true)
                    .filterArray(where("msg.message.chatKey").is(chatKey))
                    .filterArray(where(DETAIL_OWNER_USERNAME).is(username));
            UpdateResult updateResult = updateFirst(query, update);
            Assert.isTrue(updateResult.getMatchedCount() != 0, "Chat delete failed. Chat not found with chat key: " + chatKey);
            // If every matching detail is already flagged, nothing is modified and this throws, so
            // deleting the same history twice fails.
            Assert.isTrue(updateResult.getModifiedCount() != 0, "Chat delete failed. Chat cannot delete with message owner: " + username);
            // This runs only after both assertions pass. If it throws, the exception is wrapped
            // the same way, but the deleted flags already written to the chat stay in place.
            chatMessageService.deleteMessageHistoryByUsernameAndChatKey(username, chatKey);
            // The method either returns true or throws; it never returns false.
            return true;
        } catch (Exception e) {
            throw new ChatHistoryException(e, WHEN_DELETING_CHAT_HISTORY, CHAT_SERVICE);
        }
    }

    @Override
    public boolean deleteMessageForAllChatKeyAndMessageId(String chatKey, String messageId) {
        try {
            Assert.hasText(chatKey, "chatKey cannot be null");
            Assert.hasText(messageId, "messageId cannot be null");
            Query query = query(where(CHAT_KEY.value).is(chatKey));
            // This flags the whole message entry, for every participant, rather than one owner's
            // detail.
            Update update = update("messages.$[msg].deletedForAll", true)
                    .filterArray(where(MSG_MESSAGE_MESSAGE_ID).is(messageId));
            UpdateResult deleteForAllResult = updateFirst(query, update);
            Assert.isTrue(deleteForAllResult.getMatchedCount() != 0, "Chat message delete for all failed. Chat not found with chat key: " + chatKey);
            // A message already flagged deletedForAll is not modified again, so this assertion
            // fails on a repeated call.
            Assert.isTrue(deleteForAllResult.getModifiedCount() != 0, "Chat message delete for all failed. Chat message cannot delete with message id: " + messageId);
            // Also flag the embedded message itself as deleted
            update = update("messages.$[msg].message.messageDeleted", true)
                    .filterArray(where(MSG_MESSAGE_MESSAGE_ID).is(messageId));
            // Its UpdateResult is not inspected, so only the first update's counts decide whether
            // the method succeeds.
            updateFirst(query, update);
            chatMessageService.deleteMessageForAllChatKeyAndMessageId(chatKey, messageId);
            return true;
        } catch (Exception e) {
            throw new ChatHistoryException(e, WHEN_DELETING_MESSAGE_FOR_ALL_CHATS, CHAT_SERVICE);
        }
    }

    private List<Chat> findChats(String username) {
        try {
            Assert.hasText(username, "username cannot be null or empty");
            // Dot notation through the messages and messageOwnerDetails arrays matches a chat if
            // any owner detail in any of its messages carries this username.
            Query query = query(where("messages.messageOwnerDetails.owner.username").is(username));
            List<Chat> chats = find(query);

            return chats.stream()
                    .map(chat -> {
                        // The loaded messages are replaced with the subset returned for this user.
                        // These objects come fresh from the query, so changing them alters nothing
                        // stored unless they are saved later.
                        List<MessageHistory> notDeletedMessageHistory = chat.fetchMessageHistoryNotDeletedByOwnerAndNotDeletedForAll(username);
                        chat.setMessages(notDeletedMessageHistory);
                        // This runs after the list has been replaced, so it acts on the per-user
                        // subset rather than the full stored array.
                        chat.calculateLastMessageTime();
                        return chat;
                    })
                    .toList();
        } catch (Exception e) {
            // A blank username, a query failure or an error during trimming all leave as
            // ChatHistoryException.
            throw new ChatHistoryException(e, WHEN_FETCHING_CHAT_HISTORY, CHAT_SERVICE);
        }
    }

    private void checkCommonRequiredFields(String chatKey, String messageId, String username) {
        Assert.hasText(chatKey, "Chat key cannot be null or empty");
        Assert.hasText(messageId, "Message id cannot be null or empty");
        Assert.hasText(username, "Username cannot be null or empty");
    }

    /**
     * The remaining methods pass each call straight to MongoOperations with the chats collection
     * name, so every query here targets that collection.
     */
    @Override
    public Chat save(Chat objectToSave) {
        // MongoOperations.save inserts a chat that has no id and replaces the whole stored
        // document when the id already exists.
        return mongoClient.save(objectToSave, CHATS.value);
    }

    @Override
    public Chat findOne(Query query) {
        // Yields null when no chat matches.
        return mongoClient.findOne(query, Chat.class, CHATS.value);
    }

    @Override
    public UpdateResult updateFirst(Query query, UpdateDefinition update) {
        return mongoClient.updateFirst(query, update, CHATS.value);
    }

    @Override
    public boolean exists(Query query) {
        return mongoClient.exists(query, CHATS.value);
    }

    @Override
    public DeleteResult remove(Query query) {
        return mongoClient.remove(query, CHATS.value);
    }

    @Override
    public UpdateResult updateMulti(Query query, UpdateDefinition update) {
        // Applies the update to every matching chat, unlike updateFirst, which stops at one.
        return mongoClient.updateMulti(query, update, CHATS.value);
    }

    @Override
    public List<Chat> find(Query query) {
        return mongoClient.find(query, Chat.class, CHATS.value);
    }
}
