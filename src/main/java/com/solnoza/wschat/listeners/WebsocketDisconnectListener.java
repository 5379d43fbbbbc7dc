/*
 * Removes the session id of each disconnected STOMP session from the session manager, which drops
 * the owning client once it has no sessions left.
 */
package com.solnoza.wschat.listeners;

import com.solnoza.wschat.managers.WebsocketSessionManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationListener;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

@Slf4j
@RequiredArgsConstructor
@Component
public class WebsocketDisconnectListener implements ApplicationListener<SessionDisconnectEvent> {

    private final WebsocketSessionManager websocketSessionManager;

    @Override
    public void onApplicationEvent(SessionDisconnectEvent event) {
        SimpMessageHeaderAccessor messageHeaderAccessor = SimpMessageHeaderAccessor.wrap(event.getMessage());
        // Only the session id is read; the manager finds the owning user itself by scanning its
        // clients.
        String sessionId = messageHeaderAccessor.getSessionId();
        websocketSessionManager.removeSession(sessionId);
    }
}
