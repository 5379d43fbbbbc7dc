/*
 * Exercises the STOMP side of the chat. Every client frame goes to /app/chat.sendMessage as a type
 * plus payload, is handled by the processor for that type, and then is forwarded to private or
 * group routes and stored. Tests observe results in three places: the subscribed queues, the
 * database collections, and the session manager's list of connected clients. Failed requests are
 * found as error documents by their trace id. One test calls MessageProcessorFactory directly to
 * confirm which types have no processor.
 */
package com.solnoza.wschat;

import com.solnoza.wschat.exceptions.UnknownProcessorException;
import com.solnoza.wschat.factory.MessageProcessorFactory;
import com.solnoza.wschat.managers.WebsocketSessionManager;
import com.solnoza.wschat.model.Channel;
import com.solnoza.wschat.model.Chat;
import com.solnoza.wschat.model.Client;
import com.solnoza.wschat.model.MessageOwnerDetail;
import com.solnoza.wschat.model.Participant;
import com.solnoza.wschat.model.Subscription;
import com.solnoza.wschat.model.User;
import com.solnoza.wschat.model.messages.ChatMessage;
import com.solnoza.wschat.model.messages.enums.MessageType;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.function.Function;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.stomp.StompSession;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

class WebsocketJobsTest extends WsChatTestSupport {

    /**
     * Gives read access to the connected clients and the sessions each one holds, for the connect
     * and disconnect checks.
     */
    @Autowired
    WebsocketSessionManager sessionManager;
    @Autowired
    MessageProcessorFactory messageProcessorFactory;

    private List<String> connectedNames() {
        return sessionManager.getConnectedClients().stream().map(Client::getUsername).toList();
    }

    @Test
    void connectSavesUserWithBaseChannelOnceAndDisconnectDropsTheSession() throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        StompSession first = connect(alice);
        StompSession second = connect(alice);
        connect(bob);

        String route = "/user/" + alice + "/messages";
        User user = user(alice);
        // The full name comes from the userFullName header, which connect fills with "Full " plus
        // the username.
        assertEquals("Full " + alice, user.getUserFullName());
        assertEquals(List.of(route), user.getSubscriptions().stream().map(s -> s.getChannel().getRoute()).toList());
        // Only one user document exists even though the user connected twice.
        assertEquals(1, mongoClient.count(query(where("username").is(alice)), "users"));
        // The base channel is the private route marked base true, saved once per user.
        assertTrue(mongoClient.exists(query(where("route").is(route).and("base").is(true)), "channels"));
        assertTrue(connectedNames().containsAll(List.of(alice, bob)));

        first.disconnect();
        // Disconnects are processed asynchronously, so this waits until the client shows just one
        // remaining session.
        await().until(() -> sessionManager.getConnectedClients().stream()
                .filter(c -> c.getUsername().equals(alice)).allMatch(c -> c.getSessions().size() == 1));
        second.disconnect();
        // Closing the last session removes the user from the connected list, while other users
        // stay.
        await().until(() -> !connectedNames().contains(alice));
        assertTrue(connectedNames().contains(bob));
    }

    @Test
    void connectWithoutUsernameIsRefused() throws Exception {
        // connect sends no username header here; the connection still returns, but no user
        // document with a null name may be saved.
        connect(null);
        assertFalse(mongoClient.exists(query(where("username").is(null)), "users"));
    }

    @Test
    void privateChatIsPublishedToTheReceiverAndStored() throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        StompSession session = connect(alice);
        BlockingQueue<Map<String, Object>> toBob = subscribe(connect(bob), bob, false);

        send(session, "CHAT_MESSAGE", chatMessage(alice, bob, unique("m1"), "2026-01-01T10:00:00"));
        Map<String, Object> first = next(toBob);
        // The content is delivered exactly as chatMessage built it.
        assertEquals("text of " + first.get("messageId"), first.get("content"));
        awaitOne("messages", "messageId", first.get("messageId"), ChatMessage.class);
        String m2 = unique("m2");
        send(session, "CHAT_MESSAGE", chatMessage(alice, bob, m2, "2026-01-01T10:01:00"));
        assertEquals(m2, next(toBob).get("messageId"));

        String chatKey = (String) first.get("chatKey");
        // Storing into the chat happens asynchronously, so this polls until the chat holds both
        // messages.
        Chat chat = await().until(() -> mongoClient.findOne(query(where("chatKey").is(chatKey)), Chat.class, "chats"),
                found -> found != null && found.getMessages().size() == 2);
        List<MessageOwnerDetail> details = chat.getMessages().get(0).getMessageOwnerDetails();
        // Owner details list the sender first and the receiver second.
        assertEquals(List.of(alice, bob), details.stream().map(d -> d.getOwner().getUsername()).toList());
        // The sender's own detail starts as delivered and seen, while the receiver's starts as
        // neither.
        assertTrue(details.get(0).isDelivered() && details.get(0).isSeen());
        assertFalse(details.get(1).isDelivered() || details.get(1).isSeen());
        assertEquals(2, awaitOne("messages", "messageId", m2, ChatMessage.class).getMessageOwnerDetails().size());
        // Each message also ends up in the packages collection, found by its id.
        await().until(() -> mongoClient.exists(query(where("messageId").is(m2)), "packages"));

        String empty = unique("empty");
        Map<String, Object> emptyContent = chatMessage(alice, bob, empty, "2026-01-01T10:02:00");
        // Empty content is refused by the chat processor and is never forwarded.
        emptyContent.put("content", "");
        send(session, "CHAT_MESSAGE", emptyContent);
        Document error = awaitError(empty);
        assertEquals("ChatMessageProcessor", error.get("processor"));
        assertEquals("PROCESSING_ERROR", error.get("errorType"));
        // Checks the queue as it stands after the error has been stored, so a forwarded copy would
        // already show up there.
        assertTrue(toBob.stream().noneMatch(m -> empty.equals(m.get("messageId"))));
    }

    @Test
    void groupChatGoesToTheChannelWithItsParticipants() throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        String carol = unique("carol");
        StompSession session = connect(alice);
        StompSession bobSession = connect(bob);
        connect(carol);
        // The creator is not an invitee, so the participants below are the two invitees alone.
        String channelId = createChannel(alice, bob, carol);
        // Subscribing to the group route needs the channel id, and the probe there is sent with
        // isGroup true.
        BlockingQueue<Map<String, Object>> group = subscribe(bobSession, channelId, true);

        Map<String, Object> message = chatMessage(alice, channelId, unique("g1"), "2026-01-01T10:00:00");
        message.put("isGroup", true);
        message.put("channelName", "team");
        send(session, "CHAT_MESSAGE", message);
        // For a group message the chat key is the channel id itself.
        assertEquals(channelId, next(group).get("chatKey"));
        Chat chat = awaitOne("chats", "chatKey", channelId, Chat.class);
        assertEquals(List.of(bob, carol), chat.getParticipants().stream().map(Participant::getUsername).toList());
        // The sender's owner detail takes the channelName sent with the message as its chat title.
        assertEquals("team", chat.getMessages().get(0).getMessageOwnerDetails().get(0).getOwner().getChatTitle());

        String unknown = unique("unknown");
        // A channel id that does not exist; it doubles as the message id and trace id, so
        // awaitError can find the failure.
        message = chatMessage(alice, unknown, unknown, "2026-01-01T10:00:00");
        message.put("isGroup", true);
        send(session, "CHAT_MESSAGE", message);
        // queued work fails inside a CompletableFuture: the message keeps the wrapped exception's name
        assertTrue(awaitError(unknown).getString("message").endsWith("Channel not found with id " + unknown));
    }

    /** Bob sends a receipt of this type for alice's message; only bob's owner detail changes. */
    private void receipt(String type, String timeField, Function<MessageOwnerDetail, Boolean> flag,
                         Function<MessageOwnerDetail, LocalDateTime> time) throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        String m1 = unique("m1");
        StompSession session = connect(alice);
        StompSession bobSession = connect(bob);
        BlockingQueue<Map<String, Object>> toAlice = subscribe(session, alice, false);
        send(session, "CHAT_MESSAGE", chatMessage(alice, bob, m1, "2026-01-01T10:00:00"));
        // The message must be stored before the receipt is sent, so the receipt has a stored
        // message to update.
        String chatKey = awaitOne("messages", "messageId", m1, ChatMessage.class).getChatKey();

        // The receipt goes from the receiver back to the sender's private route, carrying its own
        // time under the given field.
        send(bobSession, type, Map.of("sender", bob, "receiver", alice, "messageId", m1, timeField, "2026-01-01T10:05:00"));
        assertEquals(type, next(toAlice).get("type"));
        LocalDateTime receiptTime = LocalDateTime.parse("2026-01-01T10:05:00");
        // Index 1 is the receiver's owner detail, since details list the sender first; this polls
        // until the receipt's flag is set.
        ChatMessage stored = await().until(() -> mongoClient.findOne(query(where("messageId").is(m1)), ChatMessage.class, "messages"),
                found -> flag.apply(found.getMessageOwnerDetails().get(1)));
        assertEquals(receiptTime, time.apply(stored.getMessageOwnerDetails().get(1)));
        // The chat keeps its own copy of each message, so the same change is awaited there
        // separately.
        List<MessageOwnerDetail> inChat = await().until(() -> mongoClient.findOne(query(where("chatKey").is(chatKey)), Chat.class, "chats")
                .getMessages().get(0).getMessageOwnerDetails(), details -> receiptTime.equals(time.apply(details.get(1))));
        assertTrue(flag.apply(inChat.get(1)));
        // only the receipting user's detail changes: the sender's keeps its send time
        assertEquals(LocalDateTime.parse("2026-01-01T10:00:00"), time.apply(inChat.get(0)));

        String bad = unique("bad");
        // An empty message id is refused and stored as an error under the receipt's trace id.
        send(bobSession, type, Map.of("traceId", bad, "sender", bob, "receiver", alice, "messageId", "", timeField, "2026-01-01T10:05:00"));
        assertTrue(awaitError(bad).getString("message").endsWith("Message id cannot be empty"));
    }

    @Test
    void deliveredReceiptIsForwardedAndMarksTheReceiverDelivered() throws Exception {
        // Runs the receipt flow with the delivered flag and deliveredTime.
        receipt("CHAT_MESSAGE_DELIVERED", "deliveredTime", MessageOwnerDetail::isDelivered, MessageOwnerDetail::getDeliveredTime);
    }

    @Test
    void seenReceiptIsForwardedAndMarksTheReceiverSeen() throws Exception {
        // Runs the receipt flow with the seen flag and seenTime.
        receipt("SEEN_CHAT_MESSAGE", "seenTime", MessageOwnerDetail::isSeen, MessageOwnerDetail::getSeenTime);
    }

    @Test
    void typingNoticeIsForwarded() throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        StompSession session = connect(alice);
        BlockingQueue<Map<String, Object>> toBob = subscribe(connect(bob), bob, false);
        // Typing notices are forwarded to the receiver's private route with their writing flag.
        send(session, "WRITE_CHAT_MESSAGE", Map.of("sender", alice, "receiver", bob, "writing", true));
        Map<String, Object> notice = next(toBob);
        assertEquals(List.of("WRITE_CHAT_MESSAGE", alice, true), List.of(notice.get("type"), notice.get("sender"), notice.get("writing")));
    }

    @Test
    void deleteNoticeIsForwardedAndNeedsItsIds() throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        StompSession session = connect(alice);
        BlockingQueue<Map<String, Object>> toBob = subscribe(connect(bob), bob, false);
        // The delete notice is only forwarded; the chat key and message id here need not belong to
        // any stored message.
        send(session, "DELETE_CHAT_MESSAGE", Map.of("sender", alice, "receiver", bob, "chatKey", "key-1", "messageId", "m-1"));
        Map<String, Object> notice = next(toBob);
        assertEquals(List.of("DELETE_CHAT_MESSAGE", "key-1", "m-1"), List.of(notice.get("type"), notice.get("chatKey"), notice.get("messageId")));

        String bad = unique("bad");
        send(session, "DELETE_CHAT_MESSAGE", Map.of("traceId", bad, "sender", alice, "receiver", bob, "chatKey", "key-1", "messageId", ""));
        // This error text is matched exactly, unlike the receipt errors, which are matched only by
        // their ending.
        assertEquals("MessageId cannot be empty", awaitError(bad).get("message"));
    }

    @Test
    void inviteIsForwardedAndJoinsTheInviteeToTheChannel() throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        String carol = unique("carol");
        StompSession session = connect(alice);
        connect(bob);
        BlockingQueue<Map<String, Object>> toCarol = subscribe(connect(carol), carol, false);
        String channelId = createChannel(alice, bob);
        String route = "/group/" + channelId + "/messages";

        // A mutable copy, so each faulty variant below can change just one field and add a trace
        // id.
        Map<String, Object> invite = new HashMap<>(Map.of("sender", alice, "receiver", carol, "route", route,
                "channelId", channelId, "channelName", "team", "permissions", List.of("READ")));
        send(session, "INVITE_CHANNEL", invite);
        // The invitee receives the invite on its private route.
        assertEquals(route, next(toCarol).get("route"));
        // Joining the channel happens asynchronously after forwarding, so this polls until the new
        // subscription is saved.
        await().until(() -> user(carol).hasSubscription(route));
        // Index 1 follows the base subscription created when the user connected.
        Subscription subscription = user(carol).getSubscriptions().get(1);
        assertEquals("[READ]", subscription.getPermissions().toString());
        Channel channel = mongoClient.findOne(query(where("channelId").is(channelId)), Channel.class, "channels");
        assertTrue(channel.isClientJoined(bob) && channel.isClientJoined(carol));

        for (String field : List.of("route", "permissions")) {
            String bad = unique(field);
            Map<String, Object> wrong = new HashMap<>(invite);
            wrong.put("traceId", bad);
            // An empty route, and separately an empty permission list, each make the invite fail
            // with an error document.
            wrong.put(field, field.equals("route") ? "" : List.of());
            send(session, "INVITE_CHANNEL", wrong);
            awaitError(bad);
        }
    }

    @Test
    void fetchRegistryAnswersTheActiveSubscriptions() throws Exception {
        String alice = unique("alice");
        String bob = unique("bob");
        StompSession session = connect(alice);
        connect(bob);
        // The channel is created by the other user, so the receiver joins it only as an invitee.
        String channelId = createChannel(bob, alice);
        BlockingQueue<Map<String, Object>> toAlice = subscribe(session, alice, false);

        send(session, "FETCH_REGISTRY", Map.of("sender", alice, "receiver", "server"));
        Map<String, Object> response = next(toAlice);
        assertEquals(List.of("FETCH_REGISTRY_RESPONSE", "server"), List.of(response.get("type"), response.get("sender")));
        // Routes come back in subscription order: the base route first, then the channel route.
        assertEquals(List.of("/user/" + alice + "/messages", "/group/" + channelId + "/messages"), routes(response));

        String ghost = unique("ghost");
        send(session, "FETCH_REGISTRY", Map.of("traceId", ghost, "sender", ghost, "receiver", "server"));
        // A sender with no user record is refused, and the message names that username.
        assertEquals("User not found with username: " + ghost, awaitError(ghost).get("message"));
    }

    @SuppressWarnings("unchecked")
    static List<Object> routes(Map<String, Object> registryResponse) {
        // Each subscription in the answer nests its channel, and the route is read from that
        // channel.
        return ((List<Map<String, Map<String, Object>>>) registryResponse.get("subscriptions")).stream()
                .map(s -> s.get("channel").get("route")).toList();
    }

    @Test
    void typesWithoutProcessorAreRefusedByTheFactory() {
        // These types are sent by the server or handled over REST, so asking the factory for them
        // throws UnknownProcessorException.
        for (MessageType type : List.of(MessageType.CREATE_CHANNEL_REQUEST, MessageType.FETCH_REGISTRY_RESPONSE, MessageType.SYSTEM_FREEZE_MESSAGE)) {
            assertThrows(UnknownProcessorException.class, () -> messageProcessorFactory.getMessageProcessor(type));
        }
    }
}
