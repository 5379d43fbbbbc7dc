/*
 * Delivers chat messages through Spring's SimpMessagingTemplate to a per-user or per-group
 * destination chosen from the message's receiver and group flag. publish builds the route, marks
 * the message SENT and outbound, then sends it. findRoute returns the same route without sending.
 */
package com.solnoza.wschat.service.impl;

import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.model.messages.enums.Direction;
import com.solnoza.wschat.model.messages.enums.MessageStatus;
import com.solnoza.wschat.service.MessageClient;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.MessagingException;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Slf4j
@Service("serviceMessageClientImpl")
@RequiredArgsConstructor
public class MessageClientImpl implements MessageClient {

    private static final String CLIENT_CHANNEL_ROUTE = "/user/#clientName#/messages";

    private static final String CLIENT_NAME = "#clientName#";

    private static final String GROUP_CHANNEL_ROUTE = "/group/#groupId#/messages";

    private static final String GROUP_ID = "#groupId#";

    private final SimpMessagingTemplate messagingTemplate;

    @Override
    public void publish(Message message) {
        try {
            var route = routeAddress(message.getReceiver(), message.getIsGroup());
            log.info("Sending {} to {}", message, route);
            // Status and direction are set before sending so the converted payload already reads
            // SENT and OUT; on a MessagingException the catch overwrites the status with ERROR.
            message.changeStatus(MessageStatus.SENT);
            message.setDirection(Direction.OUT);
            this.messagingTemplate.convertAndSend(route, message);
        } catch (MessagingException e) {
            message.setDirection(Direction.OUT);
            message.changeStatus(MessageStatus.ERROR);
            log.error(e.getMessage());
            // Rethrown after marking ERROR, so a caller holding the same message object sees the
            // failed state.
            throw e;
        }
    }

    @Override
    public String findRoute(Message message) {
        return routeAddress(message.getReceiver(), message.getIsGroup());
    }

    private String routeAddress(String receiver, boolean isGroup) {
        // Receiver "alice" with isGroup false gives "/user/alice/messages"; receiver "42" with
        // isGroup true gives "/group/42/messages".
        return (isGroup) ? GROUP_CHANNEL_ROUTE.replace(GROUP_ID, receiver)
                : CLIENT_CHANNEL_ROUTE.replace(CLIENT_NAME, receiver);
    }

}
