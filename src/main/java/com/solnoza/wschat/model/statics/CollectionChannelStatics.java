/*
 * Each constant holds, in its value field, the literal string used as a channel collection or
 * channel field name.
 */
package com.solnoza.wschat.model.statics;

public enum CollectionChannelStatics {
    CHANNELS("channels"),
    CHANNEL_NAME("channelName"),
    CHANNEL_ID("channelId"),
    ROUTE("route"),
    PARTICIPANTS("participants"),
    INVITEES("invitees"),
    ACTIVE("active");

    public final String value;

    CollectionChannelStatics(String value) {
        this.value = value;
    }
}
