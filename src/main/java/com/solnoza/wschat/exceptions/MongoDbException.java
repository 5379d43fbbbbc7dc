/*
 * Unchecked exception that wraps only a message.
 */
package com.solnoza.wschat.exceptions;

public class MongoDbException extends RuntimeException {

    public MongoDbException(String message) {
        super(message);
    }
}
