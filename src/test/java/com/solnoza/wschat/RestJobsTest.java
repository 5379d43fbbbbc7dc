/*
 * Drives the HTTP endpoints end to end: channel creation and deletion, and listing and deleting
 * message history. Each test first connects users over STOMP, which saves their user records, and
 * creates data through the same paths clients use. Results are read both from the responses and
 * straight from the database collections. Refusals are checked as a 400 whose body carries an
 * error type, and creation refusals are also checked as stored error documents found by trace id.
 */
package com.solnoza.wschat;

import com.solnoza.wschat.model.Channel;
import com.solnoza.wschat.model.Subscription;
import com.solnoza.wschat.model.messages.ChatMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.stomp.StompSession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

class RestJobsTest extends WsChatTestSupport {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(ResponseEntity<Map<String, Object>> response) {
        // Every endpoint wraps its result in a data field; on a refusal that field holds errorType
        // and message instead.
        return (Map<String, Object>) response.getBody().get("data");
    }

    private void assertRefused(ResponseEntity<Map<String, Object>> response, String errorType) {
        // A refusal shows 400 twice, once as the HTTP status and once in the body's own status
        // field.
        assertEquals(400, response.getStatusCode().value());
        assertEquals(400, response.getBody().get("status"));
        assertEquals(errorType, data(response).get("errorType"));
    }

    @Test
    void createChannelSavesItSubscribesAndInvitesEachInvitee() throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        String carol = unique("carol");
        // Connecting saves each user, and invitees must already exist: the never-connected name
        // below is refused with "Client not found".
        connect(alice);
        // Both invitees listen on their private routes so the invites sent during creation can be
        // caught.
        BlockingQueue<Map<String, Object>> toBob = subscribe(connect(bob), bob, false);
        BlockingQueue<Map<String, Object>> toCarol = subscribe(connect(carol), carol, false);

        ResponseEntity<Map<String, Object>> response = call(HttpMethod.POST, "channels/create", Map.of("traceId", unique("t"),
                "sender", alice, "channelName", "team", "invitees", List.of(
                        Map.of("username", bob, "permissions", List.of("READ", "WRITE")),
                        Map.of("username", carol, "permissions", List.of("READ")))));
        assertEquals(200, response.getStatusCode().value());
        String channelId = (String) data(response).get("channelId");
        // Group routes take the form /group/{channelId}/messages, while private ones use
        // /user/{username}/messages.
        String route = "/group/" + channelId + "/messages";
        assertEquals(route, data(response).get("route"));
        Channel channel = mongoClient.findOne(query(where("channelId").is(channelId)), Channel.class, "channels");
        assertTrue(channel.isClientJoined(bob) && channel.isClientJoined(carol));
        assertEquals(alice, channel.getCreatedBy());
        for (Map.Entry<String, String> invitee : Map.of(bob, "[READ, WRITE]", carol, "[READ]").entrySet()) {
            // Index 1 because index 0 is the base /user/... subscription saved on connect; the new
            // channel's subscription is appended after it.
            Subscription subscription = user(invitee.getKey()).getSubscriptions().get(1);
            assertEquals(route, subscription.getChannel().getRoute());
            // The permission list's toString keeps request order, for example READ and WRITE give
            // "[READ, WRITE]".
            assertEquals(invitee.getValue(), subscription.getPermissions().toString());
        }
        for (BlockingQueue<Map<String, Object>> queue : List.of(toBob, toCarol)) {
            // Each invitee receives an INVITE_CHANNEL message on its private route that names the
            // channel route and the creator.
            Map<String, Object> invite = next(queue);
            assertEquals(List.of("INVITE_CHANNEL", route, alice), List.of(invite.get("type"), invite.get("route"), invite.get("sender")));
        }

        String noInvitees = unique("none");
        // An empty invitee list is refused, and the refusal is also saved as an error document
        // under the request's trace id.
        assertRefused(call(HttpMethod.POST, "channels/create", Map.of("traceId", noInvitees, "sender", alice,
                "channelName", "empty", "invitees", List.of())), "WHEN_CREATING_CHANNEL");
        assertEquals("WHEN_CREATING_CHANNEL", awaitError(noInvitees).get("errorType"));
        String ghost = unique("ghost");
        ResponseEntity<Map<String, Object>> unknown = call(HttpMethod.POST, "channels/create", Map.of("traceId", ghost,
                "sender", alice, "channelName", "ghosts", "invitees", List.of(Map.of("username", ghost, "permissions", List.of("READ")))));
        assertRefused(unknown, "WHEN_CREATING_CHANNEL");
        assertEquals("Client not found with name " + ghost, data(unknown).get("message"));
    }

    @Test
    void deleteChannelFreezesItAndItsSubscriptionsLeaveTheRegistry() throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        connect(alice);
        StompSession bobSession = connect(bob);
        String channelId = createChannel(alice, bob);

        // A null body makes call send the DELETE with no entity; the data field is true on
        // success.
        ResponseEntity<Map<String, Object>> response = call(HttpMethod.DELETE, "channels/" + channelId, null);
        assertEquals(List.of(200, true), List.of(response.getStatusCode().value(), response.getBody().get("data")));
        assertFalse(mongoClient.findOne(query(where("channelId").is(channelId)), Channel.class, "channels").isActive());
        // Index 1 is the channel's subscription, which is frozen together with the channel itself.
        assertFalse(user(bob).getSubscriptions().get(1).isActive());
        BlockingQueue<Map<String, Object>> toBob = subscribe(bobSession, bob, false);
        send(bobSession, "FETCH_REGISTRY", Map.of("sender", bob, "receiver", "server"));
        // The registry answer lists only the base route, because the frozen channel subscription
        // is no longer active.
        assertEquals(List.of("/user/" + bob + "/messages"), WebsocketJobsTest.routes(next(toBob)));

        // An id that matches no channel is refused with its own error type.
        assertRefused(call(HttpMethod.DELETE, "channels/" + unique("none"), null), "WHEN_DELETING_CHANNEL");
    }

    /** Alice sends bob two messages, the first with the later send time; the chat key. */
    private String chatOfTwo(String alice, String bob, String m1, String m2) throws Exception {
        StompSession session = connect(alice);
        // The receiver is connected only so that its user record exists for the chat.
        connect(bob);
        send(session, "CHAT_MESSAGE", chatMessage(alice, bob, m1, "2026-01-01T10:05:00"));
        // Waiting until the first message is stored keeps the two messages in order on the server
        // and yields the chat key that both sides share.
        String chatKey = awaitOne("messages", "messageId", m1, ChatMessage.class).getChatKey();
        send(session, "CHAT_MESSAGE", chatMessage(alice, bob, m2, "2026-01-01T10:01:00"));
        // The second message must also be stored before returning, so that history calls see both.
        awaitOne("messages", "messageId", m2, ChatMessage.class);
        return chatKey;
    }

    /** The message ids of each chat of GET /message-history/{username}. */
    @SuppressWarnings("unchecked")
    private List<List<Object>> history(String username) {
        ResponseEntity<Map<String, Object>> response = call(HttpMethod.GET, "message-history/" + username, null);
        assertEquals(200, response.getStatusCode().value());
        // Each chat entry holds a messages list, and each item wraps the stored message under
        // "message", which is where the id is taken from.
        return ((List<Map<String, Object>>) response.getBody().get("data")).stream()
                .map(chat -> ((List<Map<String, Map<String, Object>>>) chat.get("messages")).stream()
                        .map(history -> history.get("message").get("messageId")).toList())
                .toList();
    }

    @Test
    void messageHistoryListsTheUsersChatsWithTheNewestSendTime() throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        String m1 = unique("m1");
        String m2 = unique("m2");
        chatOfTwo(alice, bob, m1, m2);

        // History keeps the order of arrival, not send time: m1 comes first even though its send
        // time is later than m2's.
        assertEquals(List.of(List.of(m1, m2)), history(bob));
        @SuppressWarnings("unchecked")
        Map<String, Object> chat = ((List<Map<String, Object>>) call(HttpMethod.GET, "message-history/" + alice, null).getBody().get("data")).get(0);
        // lastMessageTime is the newest send time in the chat, which belongs to m1, the first
        // message sent, and not to m2, the last one sent.
        assertEquals("2026-01-01T10:05:00", chat.get("lastMessageTime"));
        // A user with no chats gets an empty list rather than a refusal.
        assertEquals(List.of(), history(unique("nobody")));
    }

    @Test
    void deletedHistoryIsHiddenForThatUserAlone() throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        String m1 = unique("m1");
        String m2 = unique("m2");
        String chatKey = chatOfTwo(alice, bob, m1, m2);

        ResponseEntity<Map<String, Object>> response = call(HttpMethod.DELETE, "message-history/delete/" + chatKey + "/" + bob, null);
        assertEquals(true, response.getBody().get("data"));
        // The chat still appears for that user, but with no messages.
        assertEquals(List.of(List.of()), history(bob));
        // The other participant's view of the same chat keeps both messages.
        assertEquals(List.of(List.of(m1, m2)), history(alice));
    }

    @Test
    void messageDeletedForAllIsHiddenForEveryone() throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        String m1 = unique("m1");
        String m2 = unique("m2");
        String chatKey = chatOfTwo(alice, bob, m1, m2);

        ResponseEntity<Map<String, Object>> response = call(HttpMethod.DELETE, "message-history/delete/all/" + chatKey + "/" + m1, null);
        assertEquals(true, response.getBody().get("data"));
        // Only the named message is removed, and it disappears from both participants' histories.
        assertEquals(List.of(List.of(m2)), history(alice));
        assertEquals(List.of(List.of(m2)), history(bob));

        // An unknown message id in an existing chat is refused.
        assertRefused(call(HttpMethod.DELETE, "message-history/delete/all/" + chatKey + "/" + unique("none"), null),
                "WHEN_DELETING_MESSAGE_FOR_ALL_CHATS");
    }
}
