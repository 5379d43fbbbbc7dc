/*
 * Wraps Spring's MongoTemplate so that save, updateFirst, findOne, exists and remove turn any
 * failure into a MongoDbException, and also acts as a watchdog that tracks whether the database
 * can be reached. Each watch() call pings the database and records ON or OFF in a static field
 * shared by every instance. Other code reads that field through getConnectionState() without
 * needing a reference to the client.
 */
package com.solnoza.wschat.clients;

import com.solnoza.wschat.exceptions.MongoDbException;
import com.solnoza.wschat.managers.SystemWatchdog;
import com.solnoza.wschat.model.enums.State;
import com.mongodb.client.MongoClient;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.UpdateDefinition;

@Slf4j
public class JsureMongoClient extends MongoTemplate implements SystemWatchdog {

    /**
     * Static and volatile, so a state written by the watchdog thread is seen at once by any thread
     * calling getConnectionState(). It starts as ON before the first ping runs.
     */
    private static volatile State connectionState = State.ON;

    public JsureMongoClient(MongoClient mongoClient, String databaseName) {
        super(mongoClient, databaseName);
    }

    @Override
    public void watch() {
        changeDatabaseState();
    }

    @Override
    public TimeUnit watchdogTimeUnit() {
        return TimeUnit.MILLISECONDS;
    }

    /**
     * Together with watchdogTimeUnit, this declares a fixed delay of 1000 milliseconds (one
     * second) between watch() runs.
     */
    @Override
    public Long watchdogFixedDelay() {
        return 1000L;
    }

    private synchronized void changeDatabaseState() {
        if(isConnected())
            connectionState = State.ON;
        else
            connectionState = State.OFF;
    }

    /**
     * Sends a ping command. Any exception, such as a server-selection timeout when the host is
     * unreachable, yields false, so this method never throws.
     */
    public boolean isConnected() {
        try {
            getDb().runCommand(new Document("ping", 1));
            return true;
        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Returns the boolean carried by the last recorded State and reads it without locking.
     */
    public static boolean getConnectionState(){
        return connectionState.value;
    }

    @Override
    public <T> T save(T objectToSave, String collectionName) {

        try {
            log.info("Message will save to {}. Message : ({})", collectionName, objectToSave);
            return super.save(objectToSave, collectionName);
        } catch (Exception e) {
            // Only the cause's message text reaches MongoDbException, prefixed with the target
            // collection; the other overrides below pass the bare message.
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

    @Override
    public int getPhase() {
        return 1;
    }
}
