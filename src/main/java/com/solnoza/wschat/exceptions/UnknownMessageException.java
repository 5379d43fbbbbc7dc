/*
 * Unchecked exception with a message and nothing more.
 */
package com.solnoza.wschat.exceptions;

public class UnknownMessageException extends RuntimeException {

    public UnknownMessageException(String message) {
        super(message);
    }
}
