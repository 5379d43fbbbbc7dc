/*
 * Persists error records built from GeneralMessagingException into the errors collection and
 * supports nothing else of the generic service contract. mapError turns an exception into an Error
 * and logs its stack trace. save then writes that record, but only while JsureMongoClient reports
 * a live connection. Every other data method throws UnsupportedOperationException.
 */
package com.solnoza.wschat.service.impl;

import com.solnoza.wschat.clients.JsureMongoClient;
import com.solnoza.wschat.exceptions.GeneralMessagingException;
import com.solnoza.wschat.model.Error;
import com.solnoza.wschat.service.ErrorService;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.UpdateDefinition;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ErrorServiceImpl implements ErrorService {

    private static final String ERRORS = "errors";
    private final MongoOperations mongoClient;

    @Override
    public Error save(Error objectToSave) {
        // The static connection flag is checked before writing, so a lost database turns a save
        // into a warning and a null return instead of a driver exception. Callers must therefore
        // accept null.
        if (!JsureMongoClient.getConnectionState()) {
            log.warn("Database connection lost error message not be saved");
            return null;
        }
        return mongoClient.save(objectToSave, ERRORS);
    }

    @Override
    public Error findOne(Query query) {
        // Reads, updates and removals are not offered for error records, and each such call fails
        // at once.
        throw new UnsupportedOperationException();
    }

    @Override
    public UpdateResult updateFirst(Query query, UpdateDefinition update) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean exists(Query query) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeleteResult remove(Query query) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UpdateResult updateMulti(Query query, UpdateDefinition update) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Error> find(Query query) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Error mapError(GeneralMessagingException ex) {
        log.error(ex.getStackTraceLog());
        // The code is 400 whatever the exception's type. The stack trace goes both to the log line
        // above and into the stored record.
        return Error.builder()
                .stackTrace(ex.getStackTraceLog())
                .processor(ex.getProcessor())
                .serviceType(ex.getServiceType())
                .errorType(ex.getType())
                .code(HttpStatus.BAD_REQUEST.value())
                .message(ex.getMessage())
                .errorTime(ex.getErrorTime())
                .requestPayload(ex.getPayload())
                .build();
    }
}
