/*
 * Creates a chat channel in two phases. processMessage builds a Channel with a random UUID and a
 * route, attaches it to the request, publishes one invitation per invitee, then passes the request
 * to sendQueue. receiveFromQueue stores the channel carried on the message and pushes a
 * subscription onto each invitee's user document. That second phase reads the channel from the
 * message, so it relies on the channel having been set by processMessage.
 */
package com.solnoza.wschat.processors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnoza.wschat.exceptions.ClientNotFoundException;
import com.solnoza.wschat.model.Channel;
import com.solnoza.wschat.model.Participant;
import com.solnoza.wschat.model.Subscription;
import com.solnoza.wschat.model.User;
import com.solnoza.wschat.model.messages.CreateChannelMessage;
import com.solnoza.wschat.model.messages.InviteChannelMessage;
import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.model.statics.CollectionChannelStatics;
import com.solnoza.wschat.model.statics.CollectionUserStatics;

import java.util.UUID;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.messaging.simp.SimpMessagingTemplate;

public class CreateChannelMessageProcessor extends MessageProcessor {

    public CreateChannelMessageProcessor(SimpMessagingTemplate messagingTemplate, MongoOperations mongoClient, ObjectMapper objectMapper) {
        super(messagingTemplate, mongoClient, objectMapper);
    }

    @Override
    public void processMessage(Message message) {
        CreateChannelMessage createChannelMessage = (CreateChannelMessage) message;

        // Generate a channel ID and channel route.
        Channel channel = createChannel(createChannelMessage);

        // The channel must be attached before inviting and queueing, because
        // sendInviteToParticipants reads its route, id and name from the message, and
        // receiveFromQueue reads the channel back from it.
        createChannelMessage.setChannel(channel);

        sendInviteToParticipants(createChannelMessage);

        // Queued last, after every invitation has been published, so the queued message already
        // carries the generated channel.
        this.sendQueue(createChannelMessage);
    }

    private void sendInviteToParticipants(CreateChannelMessage createChannelMessage) {
        // Each invitee gets its own invitation carrying that invitee's permissions; an empty
        // invitee list publishes nothing.
        for (Participant participant : createChannelMessage.getInvitees()) {
            InviteChannelMessage inviteChannelMessage = new InviteChannelMessage();

            // Pass along the tracking ID.
            inviteChannelMessage.setTraceId(createChannelMessage.getTraceId());

            // Pass on the channel ID and route to the invitation.
            inviteChannelMessage.setRoute(createChannelMessage.getChannel().getRoute());
            inviteChannelMessage.setChannelId(createChannelMessage.getChannel().getChannelId());
            inviteChannelMessage.setChannelName(createChannelMessage.getChannel().getChannelName());

            // The invitation comes from the message sender.
            inviteChannelMessage.setSender(createChannelMessage.getSender());

            // Set the recipient.
            inviteChannelMessage.setReceiver(participant.getUsername());
            inviteChannelMessage.setPermissions(participant.getPermissions());

            // Publish the invitation.
            this.publishMessage(inviteChannelMessage);
        }
    }

    private Channel createChannel(CreateChannelMessage requestMessage) {
        Channel channel = new Channel();
        channel.setTraceId(requestMessage.getTraceId());
        channel.setChannelName(requestMessage.getChannelName());
        channel.setChannelId(UUID.randomUUID().toString());
        // The route is derived from the freshly generated id, so it has to be built after
        // setChannelId.
        channel.setRoute(this.routeAddress(channel.getChannelId(), true));
        channel.setCreatedBy(requestMessage.getSender());
        // Participants are set to the invitee list, so the saved channel records who was invited;
        // subscribeUserToChannel clears this field later.
        channel.setParticipants(requestMessage.getInvitees());
        return channel;
    }

    @Override
    public void receiveFromQueue(Message message) {
        CreateChannelMessage channelMessage = (CreateChannelMessage) message;
        Channel channel = channelMessage.getChannel();
        // Saving comes before subscribing because subscribeUserToChannel nulls the channel's
        // participants; in the reverse order the stored channel would lose its participant list.
        saveChannel(channel);
        subscribeUserToChannel(channelMessage);
    }

    private void subscribeUserToChannel(CreateChannelMessage createChannelMessage) {
        Channel channel = createChannelMessage.getChannel();
        channel.setParticipants(null);//keep the channel copies stored in subscriptions free of participants info.
        // A missing user throws mid-loop, so the channel stays saved and earlier invitees keep
        // their subscriptions, while later invitees are not processed.
        createChannelMessage.getInvitees().forEach( participant -> {
            User user = this.findOne(Query.query(Criteria.where(CollectionUserStatics.USERNAME.value).is(participant.getUsername())),
                    User.class, CollectionUserStatics.USERS.value);
            if (user == null) {
                throw new ClientNotFoundException("Client not found with name " + participant.getUsername());
            }
            // If the user is not yet subscribed to the channel route, subscribe them.
            if (!user.hasSubscription(channel.getRoute())) {
                // Create a new subscription.
                Subscription subscription = new Subscription();
                subscription.setSubscriptionId(UUID.randomUUID().toString());
                subscription.setChannel(channel);
                // The invite is looked up again by the stored username; if none matches, the
                // subscription keeps no permissions.
                final Participant invitedUser = createChannelMessage.findInviteByUser(user.getUsername());
                if (invitedUser != null) {
                    subscription.setPermissions(invitedUser.getPermissions());
                }
                // Add it to the user's subscriptions.
                this.updateFirst(Query.query(Criteria.where(CollectionUserStatics.USERNAME.value).is(user.getUsername())),
                        new Update().push(CollectionUserStatics.SUBSCRIPTIONS.value, subscription), CollectionUserStatics.USERS.value);
            }
        });
    }

    private void saveChannel(Channel channel) {
        // Each call stores the channel in the channels collection; there is one call per queued
        // create request.
        this.save(channel, CollectionChannelStatics.CHANNELS.value);
    }

}
