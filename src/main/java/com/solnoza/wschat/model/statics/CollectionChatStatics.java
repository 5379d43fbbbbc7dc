/*
 * Holds the chat collection name and its field names as string values.
 */
package com.solnoza.wschat.model.statics;

public enum CollectionChatStatics {
    CHATS("chats"),
    CHAT_KEY("chatKey"),
    MESSAGES("messages");

    public final String value;

    CollectionChatStatics(String value) {
        this.value = value;
    }
}
