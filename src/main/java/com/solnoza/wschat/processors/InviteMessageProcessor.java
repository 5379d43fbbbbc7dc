/*
 * Adds a user to a channel in two stages. processMessage checks that route, channel id and
 * permissions are present, publishes the invite and queues it. receiveFromQueue then finds the
 * channel by route and pushes the receiver as a participant by channel id, unless they have
 * already joined. It then pushes a new subscription to the receiver's user record if they have
 * none for the channel's route. The lookup uses the route while the participant push uses the
 * channel id, so both fields must name the same channel.
 */
package com.solnoza.wschat.processors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnoza.wschat.clients.MessageClient;
import com.solnoza.wschat.exceptions.ChannelNotFoundException;
import com.solnoza.wschat.exceptions.ClientNotFoundException;
import com.solnoza.wschat.model.Channel;
import com.solnoza.wschat.model.Participant;
import com.solnoza.wschat.model.Subscription;
import com.solnoza.wschat.model.User;
import com.solnoza.wschat.model.messages.InviteChannelMessage;
import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.service.ChannelService;
import com.solnoza.wschat.service.ChatMessageService;
import com.solnoza.wschat.service.ChatService;
import com.solnoza.wschat.service.ErrorService;
import com.solnoza.wschat.service.PackageService;
import com.solnoza.wschat.service.UserService;

import java.util.Optional;
import java.util.UUID;

import org.springframework.util.Assert;

public class InviteMessageProcessor extends MessageProcessor {

    public InviteMessageProcessor(MessageClient messageClient,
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
        InviteChannelMessage inviteMessage = (InviteChannelMessage) message;
        asserts(inviteMessage);
        publish(inviteMessage);
        // The same message object that was validated and published is queued.
        sendQueue(message);
    }

    private static void asserts(InviteChannelMessage inviteMessage) {
        Assert.hasText(inviteMessage.getRoute(), "Channel route cannot be empty");
        Assert.hasText(inviteMessage.getChannelId(), "Channel id cannot be empty");
        // Assert.notEmpty fails on a null or empty permission collection.
        Assert.notEmpty(inviteMessage.getPermissions(), "Permissions cannot be empty or null");
    }

    @Override
    public void receiveFromQueue(Message message) {
        final InviteChannelMessage inviteChannelMessage = (InviteChannelMessage) message;
        Channel channel = this.findChannel(inviteChannelMessage)
                .orElseThrow(() -> new ChannelNotFoundException(inviteChannelMessage.getChannelId()));
        // The participant push runs before the user lookup, so an unknown receiver throws only
        // after the participant has already been added.
        updateChannel(channel, inviteChannelMessage);
        updateUserSubscription(channel, inviteChannelMessage);
    }

    private void updateChannel(Channel channel, InviteChannelMessage inviteChannelMessage) {
        // The joined check uses the channel as loaded above, so a repeated invite adds no second
        // participant entry.
        if (!channel.isClientJoined(inviteChannelMessage.getReceiver())) {
            Participant participant = new Participant();
            participant.setUsername(inviteChannelMessage.getReceiver());
            participant.setPermissions(inviteChannelMessage.getPermissions());
            channelService.pushParticipantsToChannel(inviteChannelMessage.getChannelId(), participant);
        }
    }

    private void updateUserSubscription(Channel channel, InviteChannelMessage inviteChannelMessage) {
        User user = userService.findByUsername(inviteChannelMessage.getReceiver());
        // An unknown user throws ClientNotFoundException, and no subscription is written.
        if (user == null) {
           throw new ClientNotFoundException("Client not found with name "+inviteChannelMessage.getReceiver());
        }
        // Subscriptions are keyed by channel route; a user who already has one for this route gets
        // no second one.
        if (!user.hasSubscription(channel.getRoute())) {
            Subscription subscription = this.createSubscription(inviteChannelMessage);
            // Participants are cleared on the loaded channel before it is embedded in the
            // subscription, so the user record does not store the member list.
            channel.setParticipants(null);
            subscription.setChannel(channel);
            userService.pushSubscription(user.getUsername(), subscription);
        }
    }

    private Subscription createSubscription(InviteChannelMessage inviteChannelMessage) {
        Subscription subscription = new Subscription();
        // Each subscription gets a fresh random UUID string as its id.
        subscription.setSubscriptionId(UUID.randomUUID().toString());
        // The subscription gets the same permissions that were given to the participant entry.
        subscription.setPermissions(inviteChannelMessage.getPermissions());
        return subscription;
    }

    private Optional<Channel> findChannel(InviteChannelMessage inviteChannelMessage) {
        return Optional.ofNullable(channelService.findByChannelByRoute(inviteChannelMessage.getRoute()));
    }
}
