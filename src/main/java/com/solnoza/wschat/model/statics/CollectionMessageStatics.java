/*
 * Each constant holds, in value, the literal string used as the message collection name or as a
 * message field name, such as the owner-details list.
 */
package com.solnoza.wschat.model.statics;

public enum CollectionMessageStatics {
    MESSAGES("messages"),
    MESSAGE_ID("messageId"),
    CHAT_KEY("chatKey"),
    OWNER("owner"),
    DELIVERED_BY("deliveredBy"),
    STATUS("status"),
    CHAT_ID("chatId"),
    CHAT_DELETED("chatDeleted"),
    MESSAGE_OWNER_DETAILS("messageOwnerDetails");

    public final String value;

    CollectionMessageStatics(String value) {
        this.value = value;
    }
}
