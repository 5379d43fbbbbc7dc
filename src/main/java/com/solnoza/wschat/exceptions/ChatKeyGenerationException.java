/*
 * Unchecked exception whose only content is the given message.
 */
package com.solnoza.wschat.exceptions;

public class ChatKeyGenerationException extends RuntimeException {

    public ChatKeyGenerationException(String message) {
        super(message);
    }
}
