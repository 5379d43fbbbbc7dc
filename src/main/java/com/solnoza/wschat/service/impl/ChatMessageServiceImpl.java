/*
 * Stores ChatMessage documents in the MESSAGES collection and edits the per-recipient state kept
 * in each message's messageOwnerDetails array. Per-owner updates find the message by id and use a
 * Mongo array filter named detail whose owner username equals the given user, so only that user's
 * delivered or seen flag or time changes. Deleting history sets that user's entries to deleted
 * across all messages of a chat. Deleting for all sets a message-level messageDeleted flag, and
 * neither removes documents. Inputs are checked with Spring Assert, which throws
 * IllegalArgumentException before any query runs.
 */
package com.solnoza.wschat.service.impl;

import com.solnoza.wschat.model.MessageOwnerDetail;
import com.solnoza.wschat.model.messages.ChatMessage;
import com.solnoza.wschat.service.ChatMessageService;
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

import static com.solnoza.wschat.model.statics.CollectionMessageStatics.CHAT_KEY;
import static com.solnoza.wschat.model.statics.CollectionMessageStatics.MESSAGES;
import static com.solnoza.wschat.model.statics.CollectionMessageStatics.MESSAGE_ID;
import static com.solnoza.wschat.model.statics.CollectionMessageStatics.MESSAGE_OWNER_DETAILS;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;
import static org.springframework.data.mongodb.core.query.Update.update;

@Service
@RequiredArgsConstructor
public class ChatMessageServiceImpl implements ChatMessageService {

    /**
     * Filter condition for the $[detail] placeholder in the update paths below: "detail" must
     * match that identifier, and owner.username is read inside each messageOwnerDetails element.
     */
    private static final String DETAIL_OWNER_USERNAME = "detail.owner.username";
    private static final String MESSAGE_ID_NOT_BE_EMPTY = "messageId must not be empty";

    private final MongoOperations mongoClient;

    @Override
    public ChatMessage findMessageByMessageId(String messageId) {
        // hasText rejects null, empty and whitespace-only ids.
        Assert.hasText(messageId, MESSAGE_ID_NOT_BE_EMPTY);
        return findOne(query(where(MESSAGE_ID.value).is(messageId)));
    }

    /**
     * $push appends without checking whether an entry for the same owner exists. If no message has
     * the id, nothing is modified.
     */
    @Override
    public void pushMessageOwnerDetailByMessageId(String messageId, MessageOwnerDetail messageOwnerDetail) {
        Assert.hasText(messageId, MESSAGE_ID_NOT_BE_EMPTY);
        Assert.notNull(messageOwnerDetail, "messageOwnerDetail must not be null");
        updateFirst(
                Query.query(where(MESSAGE_ID.value).is(messageId)),
                new Update().push(MESSAGE_OWNER_DETAILS.value, messageOwnerDetail)
        );
    }

    /**
     * Example: a message whose owner details are for alice and bob, updated with username alice,
     * changes only alice's delivered flag. With a username absent from the array, the message
     * matches but nothing is modified and no error is raised.
     */
    @Override
    public void updateMessageOwnerDeliveredStatusByMessageId(String username, String messageId, boolean isDelivered) {
        checkCommonRequiredFields(username, messageId);
        updateFirst(
                Query.query(where(MESSAGE_ID.value).is(messageId)),
                update("messageOwnerDetails.$[detail].delivered", isDelivered)
                        .filterArray(where(DETAIL_OWNER_USERNAME).is(username))
        );
    }

    @Override
    public void updateMessageOwnerSeenStatusByMessageId(String username, String messageId, boolean seen) {
        checkCommonRequiredFields(username, messageId);
        updateFirst(
                Query.query(where(MESSAGE_ID.value).is(messageId)),
                update("messageOwnerDetails.$[detail].seen", seen)
                        .filterArray(where(DETAIL_OWNER_USERNAME).is(username))
        );
    }

    /**
     * Asserts deliveredTime is non-null before writing it into the matching owner's entry.
     */
    @Override
    public void updateMessageOwnerDeliveredTimeByMessageId(String username, String messageId, LocalDateTime deliveredTime) {
        checkCommonRequiredFields(username, messageId);
        Assert.notNull(deliveredTime, "deliveredTime must not be null");
        updateFirst(
                Query.query(where(MESSAGE_ID.value).is(messageId)),
                update("messageOwnerDetails.$[detail].deliveredTime", deliveredTime)
                        .filterArray(where(DETAIL_OWNER_USERNAME).is(username))
        );
    }

    @Override
    public void updateMessageOwnerSeenTimeByMessageId(String username, String messageId, LocalDateTime seenTime) {
        checkCommonRequiredFields(username, messageId);
        Assert.notNull(seenTime, "seenTime must not be null");
        updateFirst(
                Query.query(where(MESSAGE_ID.value).is(messageId)),
                update("messageOwnerDetails.$[detail].seenTime", seenTime)
                        .filterArray(where(DETAIL_OWNER_USERNAME).is(username))
        );
    }

    /**
     * Shared by all four per-owner updates, so both the username and the id must contain
     * non-whitespace text.
     */
    private static void checkCommonRequiredFields(String username, String messageId) {
        Assert.hasText(username, "username must not be empty");
        Assert.hasText(messageId, MESSAGE_ID_NOT_BE_EMPTY);
    }

    /**
     * Uses exists, so no document is loaded.
     */
    @Override
    public boolean existsMessageByMessageId(String messageId) {
        return exists(query(where(MESSAGE_ID.value).is(messageId)));
    }

    /**
     * Updates message owner deleted status by username
     *
     * @param username whose message history will be deleted
     * @param chatKey  chat key
     * @return always true
     */
    @Override
    public boolean deleteMessageHistoryByUsernameAndChatKey(String username, String chatKey) {
        // updateMulti applies the filter to every message carrying this chat key, so one call
        // covers the user's whole history in that chat. Messages with no entry for the user stay
        // unchanged, and the UpdateResult is discarded.
        updateMulti(
                Query.query(where(CHAT_KEY.value).is(chatKey)),
                update("messageOwnerDetails.$[detail].deleted", true)
                        .filterArray(where(DETAIL_OWNER_USERNAME).is(username))
        );
        return true;
    }

    /**
     * Performs the deletion of a message in the eyes of all participants
     *
     * @param chatKey   chat key
     * @param messageId which message to be deleted
     * @return always true
     */
    @Override
    public boolean deleteMessageForAllChatKeyAndMessageId(String chatKey, String messageId) {
        // andOperator requires both the chat key and the message id to match. Only the top-level
        // messageDeleted field is set, and owner entries are left as they were.
        updateMulti(
                Query.query(where(CHAT_KEY.value).is(chatKey).andOperator(where(MESSAGE_ID.value).is(messageId))),
                update("messageDeleted", true)
        );
        return true;
    }

    /**
     * Each persistence override passes the MESSAGES collection name to MongoOperations.
     */
    @Override
    public DeleteResult remove(Query query) {
        return mongoClient.remove(query, MESSAGES.value);
    }

    @Override
    public UpdateResult updateMulti(Query query, UpdateDefinition update) {
        return mongoClient.updateMulti(query, update, MESSAGES.value);
    }

    @Override
    public List<ChatMessage> find(Query query) {
        return mongoClient.find(query, ChatMessage.class, MESSAGES.value);
    }

    @Override
    public ChatMessage save(ChatMessage objectToSave) {
        return mongoClient.save(objectToSave, MESSAGES.value);
    }

    /**
     * Null when nothing matches.
     */
    @Override
    public ChatMessage findOne(Query query) {
        return mongoClient.findOne(query, ChatMessage.class, MESSAGES.value);
    }

    @Override
    public UpdateResult updateFirst(Query query, UpdateDefinition update) {
        return mongoClient.updateFirst(query, update, MESSAGES.value);
    }

    @Override
    public boolean exists(Query query) {
        return mongoClient.exists(query, MESSAGES.value);
    }
}
