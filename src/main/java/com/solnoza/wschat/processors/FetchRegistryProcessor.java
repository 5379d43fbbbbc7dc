/*
 * Answers a registry request: it loads the sender's user document from the "users" collection and
 * publishes a response listing that user's subscribed channels back to the sender. The request's
 * trace id is copied onto the response so the two can be matched. A missing user ends the call
 * with ClientNotFoundException, and a failed lookup ends it with MongoDbException.
 */
package com.solnoza.wschat.processors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnoza.wschat.exceptions.ClientNotFoundException;
import com.solnoza.wschat.exceptions.MongoDbException;
import com.solnoza.wschat.model.User;
import com.solnoza.wschat.model.messages.FetchRegistryMessage;
import com.solnoza.wschat.model.messages.FetchRegistryResponseMessage;
import com.solnoza.wschat.model.messages.Message;

import java.util.Optional;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.messaging.simp.SimpMessagingTemplate;

public class FetchRegistryProcessor extends MessageProcessor {

    public FetchRegistryProcessor(SimpMessagingTemplate messagingTemplate, MongoOperations mongoClient,
            ObjectMapper objectMapper) {
        super(messagingTemplate, mongoClient, objectMapper);
    }

    @Override
    public void processMessage(Message message) {
        FetchRegistryMessage fetchRegistryMessage = (FetchRegistryMessage) message;
        // The not-found exception is raised here, outside fetchUser's try block, so it reaches the
        // caller as ClientNotFoundException and is not rewrapped.
        User user = fetchUser(message).orElseThrow(
                () -> new ClientNotFoundException("User not found with name " + fetchRegistryMessage.getSender()));

        FetchRegistryResponseMessage responseMessage = new FetchRegistryResponseMessage();
        responseMessage.setTraceId(fetchRegistryMessage.getTraceId());
        responseMessage.setChannelRoutes(user.getSubscribedChannels());
        // The response goes back to the requester, so the sender becomes the receiver.
        responseMessage.setReceiver(fetchRegistryMessage.getSender());
        publishMessage(responseMessage);
    }

    @Override
    public void receiveFromQueue(Message message) {

    }

    private Optional<User> fetchUser(Message message) {
        try {
            // Optional.ofNullable turns a null result for an unknown username into an empty
            // Optional.
            return Optional.ofNullable(
                    findOne(Query.query(Criteria.where("username").is(message.getSender())), User.class, "users"));
        } catch (Exception e) {
            // Only the message text is kept; the original exception is not attached as a cause.
            throw new MongoDbException(e.getMessage());
        }
    }
}
