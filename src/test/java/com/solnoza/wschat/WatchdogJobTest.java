/*
 * Checks what happens when the database goes away and comes back. It stops the MongoServer and
 * expects every connected private route to receive a freeze notice. REST calls then fail with 503,
 * while chat messages are still forwarded live. After the server restarts on the same port, the
 * clients receive an unfreeze notice, the message sent during the outage gets stored, and REST
 * answers normally again.
 */
package com.solnoza.wschat;

import com.solnoza.wschat.model.messages.ChatMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import mongo.MongoStandIn;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.stomp.StompSession;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WatchdogJobTest extends WsChatTestSupport {

    /**
     * With the database up, an unknown channel id gives 400, so the status code shows whether the
     * database is reachable.
     */
    private ResponseEntity<Map<String, Object>> deleteUnknownChannel() {
        return call(HttpMethod.DELETE, "channels/" + unique("none"), null);
    }

    @Test
    void lostDatabaseFreezesTheChatAndQueuedMessagesWaitUntilItIsBack() throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        StompSession session = connect(alice);
        BlockingQueue<Map<String, Object>> toAlice = subscribe(session, alice, false);
        BlockingQueue<Map<String, Object>> toBob = subscribe(connect(bob), bob, false);
        String waiting = unique("waiting");

        mongo.shutdownNow();
        try {
            for (BlockingQueue<Map<String, Object>> queue : List.of(toAlice, toBob)) {
                // Waits up to 30 seconds instead of the default 10, because the freeze only comes
                // once the server has noticed the lost connection.
                Map<String, Object> freeze = next(queue, 30);
                assertEquals(List.of("SYSTEM_FREEZE_MESSAGE", true, "server"), List.of(freeze.get("type"), freeze.get("freeze"), freeze.get("sender")));
            }
            ResponseEntity<Map<String, Object>> unavailable = deleteUnknownChannel();
            assertEquals(503, unavailable.getStatusCode().value());
            assertEquals("MONGO_DB_CONNECTION_ERROR", ((Map<?, ?>) unavailable.getBody().get("data")).get("errorType"));

            send(session, "CHAT_MESSAGE", chatMessage(alice, bob, waiting, "2026-01-01T10:00:00"));
            // Live forwarding does not need the database, so the receiver gets the message during
            // the outage.
            assertEquals(waiting, next(toBob).get("messageId"));
        } finally {
            // The restart uses the same port and credentials that mongoSettings gave the
            // application, so its connection settings reach the new server. It runs in finally and
            // reassigns the shared static field, so later tests still have a database even if an
            // assertion here fails.
            mongo = MongoStandIn.start("127.0.0.1", MONGO_PORT, MONGO_USER, MONGO_PASSWORD);
        }
        Map<String, Object> unfreeze = next(toAlice, 30);
        assertEquals(false, unfreeze.get("freeze"));
        // the message queued while the database was away is stored now
        awaitOne("messages", "messageId", waiting, ChatMessage.class);
        // A 400 instead of 503 shows that REST calls reach the database again.
        assertEquals(400, deleteUnknownChannel().getStatusCode().value());
    }
}
