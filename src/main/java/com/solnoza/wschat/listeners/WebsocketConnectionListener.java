/*
 * Registers each newly connected STOMP session with the session manager, using the username and
 * full name the client sent as native headers on its CONNECT frame. The connected event's message
 * carries the original CONNECT message under the simpConnectMessage header. The headers are
 * therefore read from that nested message, and the first value of each is passed on with the
 * session id.
 */
package com.solnoza.wschat.listeners;

import com.solnoza.wschat.managers.WebsocketSessionManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationListener;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.socket.messaging.SessionConnectedEvent;

@RequiredArgsConstructor
@Component
public class WebsocketConnectionListener implements ApplicationListener<SessionConnectedEvent> {

    private static final String USERNAME = "username";

    private static final String USER_FULL_NAME = "userFullName";

    private final WebsocketSessionManager websocketSessionManager;

    @Override
    public void onApplicationEvent(SessionConnectedEvent event) {
        StompHeaderAccessor stompHeaderAccessor = StompHeaderAccessor.wrap(event.getMessage());
        Map<String, List<String>> nativeHeaders = getNativeHeaders(stompHeaderAccessor);

        String sessionId = stompHeaderAccessor.getSessionId();
        // If either header is absent or empty, an IllegalArgumentException is thrown before
        // addSession runs, so that session is never recorded.
        String username = getValueFromNativeHeaders(nativeHeaders, USERNAME);
        String userFullName = getValueFromNativeHeaders(nativeHeaders, USER_FULL_NAME);
        websocketSessionManager.addSession(username, sessionId, userFullName);
    }

    private String getValueFromNativeHeaders(Map<String, List<String>> nativeHeaders, String value) {
        if (nativeHeaders != null && nativeHeaders.containsKey(value) && !CollectionUtils.isEmpty(nativeHeaders.get(value))) {
            // Only the first value counts when a header was sent more than once.
            return nativeHeaders.get(value).get(0);
        } else {
            throw new IllegalArgumentException(value + " header is missing");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> getNativeHeaders(StompHeaderAccessor stompHeaderAccessor) {
        // A null accessor or a missing simpConnectMessage header each end in
        // IllegalArgumentException. A missing nativeHeaders entry instead returns null, which the
        // caller reports as a missing header.
        GenericMessage connectionMessageHeader = (GenericMessage) Optional.ofNullable(stompHeaderAccessor)
                .orElseThrow(() -> new IllegalArgumentException("stompHeaderAccessor is null")).getHeader("simpConnectMessage");
        return (Map<String, List<String>>) Optional.ofNullable(connectionMessageHeader)
                .orElseThrow(() -> new IllegalArgumentException("connectMessageHeader is null")).getHeaders().get("nativeHeaders");
    }
}
