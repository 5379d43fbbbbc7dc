/*
 * Starts a MongoServer when the class loads and passes its port and credentials to the application
 * as dynamic properties. It also supplies the helpers that every test uses. Each test instance
 * owns a STOMP client and the list of sessions it has opened, and closes them after every test.
 * subscribe sends probe messages until its subscription is known to deliver, and next skips those
 * probes. unique keeps each test's names apart. awaitOne and awaitError poll the database, because
 * the server stores its work asynchronously.
 */
package com.solnoza.wschat;

import com.solnoza.wschat.model.User;
import de.bwaldvogel.mongo.MongoServer;
import mongo.MongoStandIn;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

/**
 * One application context for every test class: the server on a random port, against the MongoDB
 * stand-in started here, reached by a real STOMP client and plain HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class WsChatTestSupport {

    static final String MONGO_USER = "tester";
    static final String MONGO_PASSWORD = "secret";
    /**
     * Port 0 lets the system pick a free port. Starting in a static initializer means the server
     * is up before the Spring context reads its settings.
     */
    static MongoServer mongo = MongoStandIn.start("127.0.0.1", 0, MONGO_USER, MONGO_PASSWORD);
    /**
     * The real port is read back from the bound address and is reused when the server is
     * restarted.
     */
    static final int MONGO_PORT = mongo.getLocalAddress().getPort();

    @DynamicPropertySource
    static void mongoSettings(DynamicPropertyRegistry registry) {
        registry.add("mongodb.host", () -> "127.0.0.1");
        registry.add("mongodb.port", () -> MONGO_PORT);
        registry.add("mongodb.username", () -> MONGO_USER);
        registry.add("mongodb.password", () -> MONGO_PASSWORD);
    }

    @LocalServerPort
    int port;
    @Autowired
    MongoOperations mongoClient;
    @Autowired
    TestRestTemplate rest;

    /**
     * JUnit creates a new instance for each test method, so every test gets its own client and
     * session list.
     */
    private final WebSocketStompClient stompClient = new WebSocketStompClient(new StandardWebSocketClient());
    private final List<StompSession> sessions = new ArrayList<>();

    WsChatTestSupport() {
        // Jackson converts the Map payloads to JSON when sending and back to Maps when receiving.
        stompClient.setMessageConverter(new MappingJackson2MessageConverter());
    }

    @AfterEach
    void disconnectAll() {
        // Sessions a test already closed are skipped, so only live ones get disconnected.
        sessions.stream().filter(StompSession::isConnected).forEach(StompSession::disconnect);
    }

    /** A name of its own for each test, so that no test meets another's users, chats or channels. */
    static String unique(String name) {
        // Appends the first 8 characters of a random UUID, so names repeat only by chance.
        return name + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    StompSession connect(String username) throws Exception {
        StompHeaders headers = new StompHeaders();
        // With a null username the header is left out, which lets a test try a connect with no
        // username.
        if (username != null) {
            headers.add("username", username);
        }
        headers.add("userFullName", "Full " + username);
        // Blocks for up to 10 seconds for the STOMP CONNECTED reply; a timeout fails the test.
        StompSession session = stompClient.connectAsync("ws://localhost:" + port + "/ws", new WebSocketHttpHeaders(),
                headers, new StompSessionHandlerAdapter() {}).get(10, TimeUnit.SECONDS);
        sessions.add(session);
        return session;
    }

    /**
     * Subscribes to /user/{receiver}/messages, or /group/{receiver}/messages, and sends typing
     * notices there until one comes back, so the subscription is known to be live.
     */
    BlockingQueue<Map<String, Object>> subscribe(StompSession session, String receiver, boolean group) {
        BlockingQueue<Map<String, Object>> queue = new LinkedBlockingQueue<>();
        session.subscribe((group ? "/group/" : "/user/") + receiver + "/messages", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                // Declaring Map makes the converter turn every JSON frame into a Map.
                return Map.class;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void handleFrame(StompHeaders headers, Object payload) {
                queue.add((Map<String, Object>) payload);
            }
        });
        // Each attempt sends a typing probe and waits 200 ms for it to come back. Attempts repeat
        // for up to 10 seconds, and probes that arrive late are left for next to skip.
        await().atMost(10, TimeUnit.SECONDS).until(() -> {
            // The probe's sender is "probe", and next uses that name to tell probes apart.
            send(session, "WRITE_CHAT_MESSAGE", Map.of("sender", "probe", "receiver", receiver, "isGroup", group));
            return queue.poll(200, TimeUnit.MILLISECONDS) != null;
        });
        return queue;
    }

    static Map<String, Object> next(BlockingQueue<Map<String, Object>> queue) throws InterruptedException {
        return next(queue, 10);
    }

    /** The next message that is not a subscription probe, within that many seconds. */
    static Map<String, Object> next(BlockingQueue<Map<String, Object>> queue, int seconds) throws InterruptedException {
        while (true) {
            // Each poll gets the full timeout, so several skipped probes can stretch the total
            // wait.
            Map<String, Object> message = queue.poll(seconds, TimeUnit.SECONDS);
            // A timeout returns null, and this fails the test with a readable message.
            assertNotNull(message, "no message arrived");
            if (!"probe".equals(message.get("sender"))) {
                return message;
            }
        }
    }

    static void send(StompSession session, String type, Map<String, Object> payload) {
        // Builds the type and payload pair that the application endpoint converts into a
        // MessageRequest.
        session.send("/app/chat.sendMessage", Map.of("type", type, "payload", payload));
    }

    static Map<String, Object> chatMessage(String sender, String receiver, String messageId, String sendTime) {
        // The trace id equals the message id, so awaitError(messageId) finds this message's error.
        // The map is mutable so callers can add isGroup, channelName or blank out content.
        return new HashMap<>(Map.of("traceId", messageId, "sender", sender, "receiver", receiver,
                "messageId", messageId, "content", "text of " + messageId, "sendTime", sendTime));
    }

    <T> T awaitOne(String collection, String field, Object value, Class<T> type) {
        // Polls until the query finds a document and returns it, failing after 10 seconds.
        return await().atMost(10, TimeUnit.SECONDS)
                .until(() -> mongoClient.findOne(query(where(field).is(value)), type, collection), found -> found != null);
    }

    /** The Error document saved for the request that carried this trace id. */
    Document awaitError(String traceId) {
        // Error documents keep the request that failed, so the trace id sits nested under
        // requestPayload.
        return awaitOne("errors", "requestPayload.traceId", traceId, Document.class);
    }

    User user(String username) {
        // Returns null when no user has that name.
        return mongoClient.findOne(query(where("username").is(username)), User.class, "users");
    }

    @SuppressWarnings("unchecked")
    ResponseEntity<Map<String, Object>> call(HttpMethod method, String path, Object body) {
        // A null body sends the request with no entity, as the GET and DELETE calls do. The double
        // cast gives a Map class typed with String keys, and the relative path is resolved against
        // the random server port.
        return rest.exchange("/" + path, method, body == null ? null : new HttpEntity<>(body),
                (Class<Map<String, Object>>) (Class<?>) Map.class);
    }

    /** POST /channels/create by sender, each invitee with READ and WRITE; the created channel's id. */
    @SuppressWarnings("unchecked")
    String createChannel(String sender, String... invitees) {
        // Every invitee gets both READ and WRITE, and passing no invitees gives an empty list.
        List<Map<String, Object>> list = new ArrayList<>();
        for (String invitee : invitees) {
            list.add(Map.of("username", invitee, "permissions", List.of("READ", "WRITE")));
        }
        Map<String, Object> data = (Map<String, Object>) call(HttpMethod.POST, "channels/create",
                Map.of("traceId", unique("create"), "sender", sender, "channelName", "team", "invitees", list)).getBody().get("data");
        // Assumes the create call succeeded; a refusal carries no channelId.
        return (String) data.get("channelId");
    }
}
