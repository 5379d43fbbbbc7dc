/*
 * Unchecked exception that holds just a message string.
 */
package com.solnoza.wschat.exceptions;

public class ClientNotFoundException extends RuntimeException {
    public ClientNotFoundException(String message) {
        super(message);
    }
}
