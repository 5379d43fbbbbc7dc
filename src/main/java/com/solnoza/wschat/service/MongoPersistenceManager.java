/*
 * Generic persistence contract over Spring Data MongoDB Query and UpdateDefinition objects for one
 * document type T. Each implementation shown binds every call to its own fixed collection name.
 */
package com.solnoza.wschat.service;

import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.List;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.UpdateDefinition;

public interface MongoPersistenceManager<T> {

    T save(T objectToSave);

    T findOne(Query query);

    UpdateResult updateFirst(Query query, UpdateDefinition update);

    boolean exists(Query query);

    DeleteResult remove(Query query);

    UpdateResult updateMulti(Query query, UpdateDefinition update);

    List<T> find(Query query);
}
