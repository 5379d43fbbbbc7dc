/*
 * Enum with two constants, IN and OUT, giving a message's direction.
 */
package com.solnoza.wschat.model.messages.enums;

public enum Direction {
    IN,
    OUT
}
