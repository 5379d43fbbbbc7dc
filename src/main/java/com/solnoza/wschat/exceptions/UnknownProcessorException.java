/*
 * Unchecked exception, thrown by MessageProcessorFactory for unhandled message types.
 */
package com.solnoza.wschat.exceptions;

public class UnknownProcessorException extends RuntimeException {

    public UnknownProcessorException(String message) {
        super(message);
    }
}
