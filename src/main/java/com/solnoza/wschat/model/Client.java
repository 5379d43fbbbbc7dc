/*
 * A user with the websocket session ids they currently hold. Sessions are added without duplicates
 * and removed by id, and each change is logged.
 */
package com.solnoza.wschat.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@Slf4j
public class Client {
    private String username;
    private final List<Session> sessions;

    public Client(String username) {

        this.username = username;
        // The copy-on-write list lets removeSession remove entries while iterating over them
        // without a ConcurrentModificationException.
        this.sessions = new CopyOnWriteArrayList<>();
    }

    public void addSession(String sessionId) {
        // An id that is already present is skipped, so a reconnect keeps a single entry.
        if (sessions.stream().anyMatch(session -> sessionId.equals(session.getSessionId())))
            ///If webSocket attempts to re-establish connection with the same sessionId
            return;

        sessions.add(new Session(sessionId));
        log.info("{} connected with session id : {}", username, sessionId);
    }

    /**
     * Removes every session with this id and returns true if at least one was removed.
     */
    public boolean removeSession(String sessionId) {
        boolean removed = false;
        for (Session session : sessions) {
            if (sessionId.equals(session.getSessionId())) {
                log.info("{} websocket session {} disconnected", username, sessionId);
                if (sessions.remove(session)) {
                    removed = true;
                }
            }
        }
        return removed;
    }
}
