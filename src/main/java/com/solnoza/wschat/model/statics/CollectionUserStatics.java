/*
 * Holds the users collection name and the user field names as string values.
 */
package com.solnoza.wschat.model.statics;

public enum CollectionUserStatics {
    USERS("users"),
    USERNAME("username"),
    SUBSCRIPTIONS("subscriptions"),
    SESSIONS("sessions");

    public final String value;

    CollectionUserStatics(String value) {
        this.value = value;
    }
}
