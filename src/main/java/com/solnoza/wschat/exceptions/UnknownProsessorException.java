/*
 * Unchecked exception that carries only a caller-supplied message text, with no cause.
 */
package com.solnoza.wschat.exceptions;

public class UnknownProsessorException extends RuntimeException {
    public UnknownProsessorException(String message) {
        super(message);
    }
}
