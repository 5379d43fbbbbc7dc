/*
 * Delivers chat messages through SimpMessagingTemplate, choosing a per-user or per-group
 * destination from the receiver and its group flag. publish validates the message, marks it SENT
 * and OUT before sending, and on a MessagingException marks it ERROR and rethrows. findRoute
 * exposes the same destination calculation without sending.
 */
package com.solnoza.wschat.clients;

import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.model.messages.enums.Direction;
import com.solnoza.wschat.model.messages.enums.MessageStatus;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.MessagingException;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
@RequiredArgsConstructor
@Slf4j
public class MessageClientImpl implements MessageClient{

    /**
     * The placeholder tokens are replaced literally, so receiver "alice" yields
     * /user/alice/messages and group "g1" yields /group/g1/messages.
     */
    private static final String CLIENT_CHANNEL_ROUTE = "/user/#clientName#/messages";
    private static final String CLIENT_NAME = "#clientName#";
    private static final String GROUP_CHANNEL_ROUTE = "/group/#groupId#/messages";
    private static final String GROUP_ID = "#groupId#";

    private final SimpMessagingTemplate messagingTemplate;

    @Override
    public void publish(Message message) {
        try {
            // Assert failures throw IllegalArgumentException, which the MessagingException catch
            // does not handle, so an invalid message leaves its status and direction unchanged.
            asserts(message);
            String route = routeAddress(message.getReceiver(), message.getIsGroup());
            log.info("Sending {} to {}", message, route);
            // Status and direction are set before sending, so the sent payload already carries
            // SENT and OUT; the catch overwrites the status with ERROR if delivery fails.
            message.changeStatus(MessageStatus.SENT);
            message.setDirection(Direction.OUT);
            messagingTemplate.convertAndSend(route,message);
        } catch (MessagingException e){
            message.setDirection(Direction.OUT);
            message.changeStatus(MessageStatus.ERROR);
            log.error(e.getMessage());
            throw e;
        }
    }

    private static void asserts(Message message) {
        Assert.hasText(message.getReceiver(), "Receiver cannot be empty");
        Assert.hasText(message.getSender(), "Sender cannot be empty");
        Assert.notNull(message.getType(), "Message type cannot be empty");
    }

    @Override
    public String findRoute(Message message) {
        return routeAddress(message.getReceiver(), message.getIsGroup());
    }

    private String routeAddress(String receiver, boolean isGroup){
        return isGroup ? GROUP_CHANNEL_ROUTE.replace(GROUP_ID, receiver)
                       : CLIENT_CHANNEL_ROUTE.replace(CLIENT_NAME, receiver);
    }
}
