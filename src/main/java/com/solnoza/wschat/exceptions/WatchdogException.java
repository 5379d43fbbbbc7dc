/*
 * Unchecked exception that stores only its message string.
 */
package com.solnoza.wschat.exceptions;

public class WatchdogException extends RuntimeException {

    public WatchdogException(String message) {
        super(message);
    }
}
