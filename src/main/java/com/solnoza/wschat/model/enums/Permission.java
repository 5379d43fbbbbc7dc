/*
 * Two access levels, READ and WRITE, attached to channel invitation messages.
 */
package com.solnoza.wschat.model.enums;

public enum Permission {
    READ,WRITE
}
