/*
 * Checks that the key ChatMessage.initialize derives for a private chat is the same from either
 * side and differs between pairs of users.
 */
package com.solnoza.wschat;

import com.solnoza.wschat.model.messages.ChatMessage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class ChatKeyTest {

    /**
     * Only sender and receiver are set before initialize, so the keys being compared come from
     * those two fields.
     */
    private static String chatKey(String sender, String receiver) {
        ChatMessage message = new ChatMessage();
        message.setSender(sender);
        message.setReceiver(receiver);
        message.initialize();
        return message.getChatKey();
    }

    @Test
    void privateKeyIsTheSameFromBothSidesAndDiffersBetweenPairs() {
        assertEquals(chatKey("alice", "bob"), chatKey("bob", "alice"));
        assertNotEquals(chatKey("alice", "bob"), chatKey("alice", "carol"));
    }
}
