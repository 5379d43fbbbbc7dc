/*
 * Labels the service in which a messaging error arose.
 */
package com.solnoza.wschat.exceptions.enums;

public enum ServiceType {

    CHAT_SERVICE,
    MESSAGE_SERVICE,
    CHANNEL_SERVICE,
    USER_SERVICE
}
