/*
 * Unchecked exception with only a message and no cause.
 */
package com.solnoza.wschat.exceptions;

public class ClientSessionNotFoundException extends RuntimeException {

    public ClientSessionNotFoundException(String message) {
        super(message);
    }
}
