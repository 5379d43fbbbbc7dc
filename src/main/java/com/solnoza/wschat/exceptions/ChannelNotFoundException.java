/*
 * Unchecked exception that carries only a message string.
 */
package com.solnoza.wschat.exceptions;

public class ChannelNotFoundException extends RuntimeException {

    public ChannelNotFoundException(String message) {
        super(message);
    }
}
