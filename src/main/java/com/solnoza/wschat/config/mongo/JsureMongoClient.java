/*
 * Extends MongoTemplate so that saving, first-match updates, single finds, existence checks and
 * removals by collection name rethrow any failure as MongoDbException, and adds a ping-based
 * connectivity check. Each override delegates straight to the superclass. Only save logs the
 * object and the target collection first, and only its exception message names the collection; the
 * others pass on just the original message. Callers catch one exception type for these operations,
 * but the new exception is built from the message text alone.
 */
package com.solnoza.wschat.config.mongo;

import com.solnoza.wschat.exceptions.MongoDbException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.UpdateDefinition;

@Slf4j
public class JsureMongoClient extends MongoTemplate {

    public JsureMongoClient(MongoClient mongoClient, String databaseName) {
        super(mongoClient, databaseName);
    }

    /**
     * Runs the ping command against this template's database; any exception, such as an
     * unreachable server, yields false instead of propagating.
     */
    public boolean isConnected() {
        try {
            this.getDb().runCommand(new Document("ping", 1));
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    @Override
    public <T> T save(T objectToSave, String collectionName) {
        try {
            // The object is logged through its toString before every save attempt, including ones
            // that then fail.
            log.info("Message will save to {}. Message : ({})", collectionName, objectToSave);
            return super.save(objectToSave, collectionName);
        } catch (Exception e) {
            throw new MongoDbException("Exception occurred insert document to [" + collectionName + "] ex : " + e.getMessage());
        }
    }

    @Override
    public UpdateResult updateFirst(Query query, UpdateDefinition update, String collectionName) {
        try {
            return super.updateFirst(query, update, collectionName);
        } catch (Exception e) {
            throw new MongoDbException(e.getMessage());
        }
    }

    @Override
    public <T> T findOne(Query query, Class<T> entityClass, String collectionName) {
        try {
            return super.findOne(query, entityClass, collectionName);
        } catch (Exception e) {
            throw new MongoDbException(e.getMessage());
        }
    }

    @Override
    public boolean exists(Query query, String collectionName) {
        try {
            return super.exists(query, collectionName);
        } catch (Exception e) {
            throw new MongoDbException(e.getMessage());
        }
    }

    @Override
    public DeleteResult remove(Query query, String collectionName) {
        try {
            return super.remove(query, collectionName);
        } catch (Exception e) {
            throw new MongoDbException(e.getMessage());
        }
    }
}
