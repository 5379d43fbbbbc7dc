/*
 * Manages user documents in the users collection on top of plain MongoOperations calls bound to
 * that collection. It supports lookups by username and edits to each user's embedded subscriptions
 * array. The subscription methods select the user with the same username query and send one
 * updateFirst. Neither method inspects the UpdateResult, so an unknown username or channel passes
 * without error. No argument is validated here.
 */
package com.solnoza.wschat.service.impl;

import com.solnoza.wschat.model.Subscription;
import com.solnoza.wschat.model.User;
import com.solnoza.wschat.service.UserService;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.mongodb.core.query.UpdateDefinition;
import org.springframework.stereotype.Service;

import static com.solnoza.wschat.model.statics.CollectionUserStatics.SUBSCRIPTIONS;
import static com.solnoza.wschat.model.statics.CollectionUserStatics.USERNAME;
import static com.solnoza.wschat.model.statics.CollectionUserStatics.USERS;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;
import static org.springframework.data.mongodb.core.query.Update.update;

@Service
@RequiredArgsConstructor
public class UserServiceImpl implements UserService {

    private final MongoOperations mongoClient;

    @Override
    public List<User> findAll() {
        // Loads every user document into memory at once.
        return mongoClient.findAll(User.class, USERS.value);
    }

    @Override
    public User findByUsername(String username) {
        Query query = query(where(USERNAME.value).is(username));
        // Returns null when no user has this name; if several do, only one of them is returned.
        return findOne(query);
    }

    @Override
    public void freezeSubscription(String username, String channelId) {
        Query query = query(where(USERNAME.value).is(username));
        // Sets active to false on every subscription whose channel.channelId equals channelId and
        // leaves the entries in the array. The sub identifier in the filter must match the $[sub]
        // placeholder in the path.
        Update update = update("subscriptions.$[sub].active", false)
                .filterArray(where("sub.channel.channelId").is(channelId));

        updateFirst(query, update);
    }

    @Override
    public void pushSubscription(String username, Subscription subscription) {
        Query query = query(where(USERNAME.value).is(username));
        // $push appends without looking for an existing subscription to the same channel, so
        // repeated calls add duplicates.
        Update update = new Update().push(SUBSCRIPTIONS.value, subscription);
        updateFirst(query, update);
    }

    @Override
    public User save(User objectToSave) {
        // Inserts a user that has no id and replaces the whole stored document when the id already
        // exists.
        return mongoClient.save(objectToSave, USERS.value);
    }

    @Override
    public UpdateResult updateFirst(Query query, UpdateDefinition update) {
        return mongoClient.updateFirst(query, update, USERS.value);
    }

    @Override
    public User findOne(Query query) {
        return mongoClient.findOne(query, User.class, USERS.value);
    }

    @Override
    public boolean exists(Query query) {
        return mongoClient.exists(query, USERS.value);
    }

    @Override
    public DeleteResult remove(Query query) {
        return mongoClient.remove(query, USERS.value);
    }

    @Override
    public UpdateResult updateMulti(Query query, UpdateDefinition update) {
        // Applies the update to every matching user, whereas updateFirst stops at one.
        return mongoClient.updateMulti(query, update, USERS.value);
    }

    @Override
    public List<User> find(Query query) {
        return mongoClient.find(query, User.class, USERS.value);
    }
}
