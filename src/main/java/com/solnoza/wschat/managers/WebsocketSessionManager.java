/*
 * Tracks which usernames have open websocket sessions; removal and lookup go by session id.
 */
package com.solnoza.wschat.managers;

import com.solnoza.wschat.model.Client;

import java.util.List;

public interface WebsocketSessionManager {

    void addSession(String username, String sessionId, String userFullName);

    void removeSession(String sessionId);

    List<Client> getConnectedClients();

    Client findClient(String sessionId);
}
