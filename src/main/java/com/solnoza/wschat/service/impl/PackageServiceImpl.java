/*
 * Stores and reads Message objects in the packages collection, passing each call straight to
 * MongoOperations with that collection name. Nothing is validated or wrapped here, so driver and
 * mapping exceptions reach the caller unchanged.
 */
package com.solnoza.wschat.service.impl;

import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.service.PackageService;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.UpdateDefinition;
import org.springframework.stereotype.Service;

import static com.solnoza.wschat.model.statics.CollectionPackageStatics.PACKAGES;

@Service
@RequiredArgsConstructor
public class PackageServiceImpl implements PackageService {

    private final MongoOperations mongoClient;

    @Override
    public Message save(Message objectToSave) {
        // Inserts a message that has no id and replaces the stored document when the id already
        // exists.
        return mongoClient.save(objectToSave, PACKAGES.value);
    }

    @Override
    public Message findOne(Query query) {
        // Yields null when no document matches the query.
        return mongoClient.findOne(query, Message.class, PACKAGES.value);
    }

    @Override
    public UpdateResult updateFirst(Query query, UpdateDefinition update) {
        return mongoClient.updateFirst(query, update, PACKAGES.value);
    }

    @Override
    public boolean exists(Query query) {
        return mongoClient.exists(query, PACKAGES.value);
    }

    @Override
    public DeleteResult remove(Query query) {
        return mongoClient.remove(query, PACKAGES.value);
    }

    @Override
    public UpdateResult updateMulti(Query query, UpdateDefinition update) {
        // Applies the update to every matching document, unlike updateFirst above.
        return mongoClient.updateMulti(query, update, PACKAGES.value);
    }

    @Override
    public List<Message> find(Query query) {
        return mongoClient.find(query, Message.class, PACKAGES.value);
    }
}
