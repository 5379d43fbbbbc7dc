/*
 * Answers a registry request by loading the requesting user and publishing a response addressed
 * back to them. The response carries the user's active subscriptions, the request's trace id and
 * the sender "server". All work happens in processMessage. Nothing is queued, and receiveFromQueue
 * is empty.
 */
package com.solnoza.wschat.processors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnoza.wschat.clients.MessageClient;
import com.solnoza.wschat.exceptions.ClientNotFoundException;
import com.solnoza.wschat.exceptions.MongoDbException;
import com.solnoza.wschat.model.User;
import com.solnoza.wschat.model.messages.FetchRegistryMessage;
import com.solnoza.wschat.model.messages.FetchRegistryResponseMessage;
import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.service.ChannelService;
import com.solnoza.wschat.service.ChatMessageService;
import com.solnoza.wschat.service.ChatService;
import com.solnoza.wschat.service.ErrorService;
import com.solnoza.wschat.service.PackageService;
import com.solnoza.wschat.service.UserService;

import java.util.Optional;

public class FetchRegistryMessageProcessor extends MessageProcessor {

    public FetchRegistryMessageProcessor(MessageClient messageClient,
                                         ObjectMapper objectMapper,
                                         PackageService packageService,
                                         ErrorService errorService,
                                         ChannelService channelService,
                                         UserService userService,
                                         ChatService chatService,
                                         ChatMessageService chatMessageService) {

        super(messageClient, objectMapper, packageService, errorService, channelService, userService, chatService, chatMessageService);
    }

    @Override
    public void processMessage(Message message) {
        final FetchRegistryMessage fetchRegistryMessage = (FetchRegistryMessage) message;
        // A null lookup result becomes ClientNotFoundException. A lookup that throws becomes
        // MongoDbException, so no response is published in either case.
        User user = this.fetchUser(message)
                .orElseThrow(() -> new ClientNotFoundException("User not found with username: " + fetchRegistryMessage.getSender()));
        FetchRegistryResponseMessage responseMessage = new FetchRegistryResponseMessage();
        // The trace id is copied so the response can be matched to its request.
        responseMessage.setTraceId(fetchRegistryMessage.getTraceId());
        responseMessage.setSubscriptions(user.filterActiveSubscriptions());
        // Sender and receiver are swapped: the requester receives, and the fixed name "server"
        // sends.
        responseMessage.setReceiver(fetchRegistryMessage.getSender());
        responseMessage.setSender("server");
        publish(responseMessage);
    }

    private Optional<User> fetchUser(Message message) {
        try {
            // ofNullable turns a missing user into an empty Optional for the orElseThrow above.
            return Optional.ofNullable(userService.findByUsername(message.getSender()));
        } catch (Exception e) {
            // Only the message text of the original exception is carried over; its type and cause
            // are not passed on.
            throw new MongoDbException(e.getMessage());
        }
    }

    @Override
    public void receiveFromQueue(Message message) {

    }
}
