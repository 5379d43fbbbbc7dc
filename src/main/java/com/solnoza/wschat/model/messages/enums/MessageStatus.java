/*
 * Four constants naming the status values a message can carry.
 */
package com.solnoza.wschat.model.messages.enums;

public enum MessageStatus {
    SENT,
    DELIVERED,
    DELIVERED_BY_SERVER,
    ERROR
}
