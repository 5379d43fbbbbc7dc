/*
 * Identifies which service raised a MessagingException, recorded in its serviceType field.
 */
package com.solnoza.wschat.exceptions;

public enum ServiceType {

    CHAT_SERVICE,
    MESSAGE_SERVICE,
    CHANNEL_SERVICE,
    USER_SERVICE
}
