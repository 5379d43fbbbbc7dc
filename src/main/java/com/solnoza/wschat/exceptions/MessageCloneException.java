/*
 * Unchecked exception carrying a single message string.
 */
package com.solnoza.wschat.exceptions;

public class MessageCloneException extends RuntimeException {

    public MessageCloneException(String message) {
        super(message);
    }
}
