/*
 * Keeps an in-memory map from username to Client, each Client holding that user's open session
 * ids, and mirrors connects and disconnects into MongoDB. Adding a session first creates the user
 * document with a private base channel if none exists, then records the session in the map.
 * Removing a session pulls it from the user's stored sessions and drops any client left without
 * sessions. The class also runs as a watchdog that logs client and session totals every sixty
 * seconds.
 */
package com.solnoza.wschat.managers.impl;

import com.solnoza.wschat.clients.MessageClient;
import com.solnoza.wschat.exceptions.ClientSessionNotFoundException;
import com.solnoza.wschat.managers.SystemWatchdog;
import com.solnoza.wschat.managers.WebsocketSessionManager;
import com.solnoza.wschat.model.Channel;
import com.solnoza.wschat.model.Client;
import com.solnoza.wschat.model.Participant;
import com.solnoza.wschat.model.Subscription;
import com.solnoza.wschat.model.User;
import com.solnoza.wschat.model.enums.Permission;
import com.solnoza.wschat.model.statics.CollectionChannelStatics;
import com.solnoza.wschat.model.statics.CollectionUserStatics;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
@RequiredArgsConstructor
public class WebsocketSessionManagerImpl implements WebsocketSessionManager, SystemWatchdog {

    /**
     * Keyed by username, not session id, so lookups by session id have to scan every client.
     */
    private final ConcurrentHashMap<String, Client> clientSessions = new ConcurrentHashMap<>();

    /**
     * Guards add, remove and find, so each call's database check-then-create and map update happen
     * as one step. getConnectedClients and getClient read without it.
     */
    private final Object lock = new Object(); // Locking mechanism for synchronization

    private final MongoOperations mongoClient;

    private final MessageClient messageClient;

    public void addSession(String username, String sessionId, String userFullName) {
        synchronized (lock) {
            // The database step runs first, so if it throws, the session is never cached.
            handleDb(username, userFullName);
            handleCache(username, sessionId);
        }
    }

    private void handleCache(String username, String sessionId) {
        // A second session of a known user joins the existing Client rather than replacing it.
        if (clientSessions.containsKey(username)) {
            Client client = clientSessions.get(username);
            client.addSession(sessionId);
        } else {
            createNewClientSession(username, sessionId);
        }
    }

    private void addClientSession(String username, Client client) {
        clientSessions.put(username, client);
    }

    private void createNewClientSession(String username, String sessionId) {
        Client client = new Client(username);
        client.addSession(sessionId);
        addClientSession(username, client);
    }

    private void handleDb(String username, String userFullName) {
        // If the user doesn't exist in the db, create it with its base channel
        if (!userExists(username)) {
            createUserThenSave(username, userFullName);
        }
    }

    private void createUserThenSave(String username, String userFullName) {
        // User instance
        User user = new User();
        user.setUsername(username);
        user.setUserFullName(userFullName);

        // Channel instance
        Channel channel = new Channel();
        // For user alice, the base channel gets route /user/alice/messages, is named alice, and
        // lists only alice as participant, with READ and WRITE.
        channel.setChannelId(UUID.randomUUID().toString());
        channel.setRoute("/user/" + username + "/messages");
        channel.setBase(true);
        channel.setActive(true);
        channel.setChannelName(user.getUsername());

        // Register user as a Channel participant with READ and WRITE permissions
        Participant participant = new Participant();
        participant.setUsername(username);
        participant.setPermissions(List.of(Permission.READ, Permission.WRITE));
        channel.setParticipants(List.of(participant));

        // Register channel as Subscription in User instance
        Subscription subscription = new Subscription();
        subscription.setSubscriptionId(UUID.randomUUID().toString());
        subscription.setChannel(channel);
        subscription.setPermissions(List.of(Permission.READ, Permission.WRITE));
        user.setSubscriptions(List.of(subscription));

        // Save instances to db
        mongoClient.save(user, CollectionUserStatics.USERS.value);
        // The channel is stored in its own collection as well as inside the user's subscription.
        mongoClient.save(channel, CollectionChannelStatics.CHANNELS.value);
    }

    public void removeSession(String sessionId) {
        synchronized (lock) {
            // Removing entries from a ConcurrentHashMap while iterating it does not throw
            // ConcurrentModificationException.
            clientSessions.forEach((clientName, client) -> {
                if (client.removeSession(sessionId)) {
                    // When the Client reports that it held the id, the id is also pulled from the
                    // sessions array of that user's document.
                    removeSession(clientName, sessionId);
                }
                // This check runs for every client, not only the matching one, so any client found
                // without sessions is dropped here too.
                if (CollectionUtils.isEmpty(client.getSessions())) {
                    clientSessions.remove(clientName);
                    log.info("client ({}) disconnected", clientName);
                }
            });
        }
    }

    public List<Client> getConnectedClients() {
        // Returns an unmodifiable list of the current Client objects; the objects themselves are
        // shared with the map.
        return clientSessions.values().stream().toList();
    }

    public Client findClient(String sessionId) {
        synchronized (lock) {
            // Scans all sessions of all clients; an unknown id throws
            // ClientSessionNotFoundException rather than returning null.
            return clientSessions.values().stream()
                    .filter(client -> client.getSessions().stream()
                            .anyMatch(s -> s.getSessionId().equals(sessionId)))
                    .findFirst()
                    .orElseThrow(() -> new ClientSessionNotFoundException("client with session id " + sessionId + " not found"));
        }
    }

    public void clientSessionInfo() {
        // An AtomicReference lets the lambda update the total. With clients holding 2 and 1
        // sessions, it ends at 3 and the log reads clients (2), total sessions (3).
        AtomicReference<Integer> totalSessionCount = new AtomicReference<>(0);

        clientSessions.forEach((username, client) -> totalSessionCount.updateAndGet(value -> value + client.getSessions().size()));

        log.info("Total connected clients: ({}), total sessions ({})", clientSessions.size(), totalSessionCount.get());
    }

    public Client getClient(String username) {
        // Returns null for a username not in the map, such as one whose sessions have all been
        // removed.
        return clientSessions.get(username);
    }

    private boolean userExists(String username) {
        return mongoClient.exists(Query.query(Criteria.where(CollectionUserStatics.USERNAME.value).is(username)), CollectionUserStatics.USERS.value);
    }

    private void removeSession(String username, String sessionId) {
        // Only the first user document matching the username is updated.
        mongoClient.updateFirst(Query.query(Criteria.where(CollectionUserStatics.USERNAME.value).is(username)),
                new Update().pull(CollectionUserStatics.SESSIONS.value, sessionId), CollectionUserStatics.USERS.value);
    }

    @Override
    public void watch() {
        clientSessionInfo();
    }

    @Override
    public TimeUnit watchdogTimeUnit() {
        return TimeUnit.SECONDS;
    }

    @Override
    public Long watchdogFixedDelay() {
        return 60L;
    }

    @Override
    public int getPhase() {
        return 3;
    }
}
