/*
 * Creates, looks up and freezes chat channels stored in the CHANNELS Mongo collection and links
 * them to user subscriptions and invite messages. createNewChannel validates the request and
 * builds a Channel with a random id and a route obtained from MessageClient. It saves the channel,
 * pushes a Subscription to each invitee not already subscribed to that route, then publishes one
 * InviteChannelMessage per invitee. freezeChannel marks the stored channel inactive and then
 * freezes each participant's subscription through UserService. Failures inside create and freeze
 * come back wrapped in CreateChannelException or FreezeChannelException.
 */
package com.solnoza.wschat.service.impl;

import com.solnoza.wschat.clients.MessageClient;
import com.solnoza.wschat.exceptions.ChannelNotFoundException;
import com.solnoza.wschat.exceptions.ClientNotFoundException;
import com.solnoza.wschat.exceptions.CreateChannelException;
import com.solnoza.wschat.exceptions.FreezeChannelException;
import com.solnoza.wschat.model.Channel;
import com.solnoza.wschat.model.Participant;
import com.solnoza.wschat.model.Subscription;
import com.solnoza.wschat.model.messages.CreateChannelMessage;
import com.solnoza.wschat.model.messages.InviteChannelMessage;
import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.service.ChannelService;
import com.solnoza.wschat.service.UserService;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.mongodb.core.query.UpdateDefinition;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

import static com.solnoza.wschat.exceptions.enums.ServiceType.CHANNEL_SERVICE;
import static com.solnoza.wschat.model.statics.CollectionChannelStatics.ACTIVE;
import static com.solnoza.wschat.model.statics.CollectionChannelStatics.CHANNELS;
import static com.solnoza.wschat.model.statics.CollectionChannelStatics.CHANNEL_ID;
import static com.solnoza.wschat.model.statics.CollectionChannelStatics.PARTICIPANTS;
import static com.solnoza.wschat.model.statics.CollectionChannelStatics.ROUTE;

@Slf4j
@Service
@RequiredArgsConstructor
public class ChannelServiceImpl implements ChannelService {

    /**
     * Holds the CHANNELS collection; each persistence method below delegates to it.
     */
    private final MongoOperations mongoClient;
    /**
     * Supplies channel routes and carries published invite messages.
     */
    private final MessageClient messageClient;
    /**
     * Looks up invitees and adds or freezes their subscriptions.
     */
    private final UserService userService;

    /**
     * Step order matters: createChannel puts the new id on the request before the route is looked
     * up, and the channel is saved before any subscription or invite refers to it. A missing
     * invitee aborts after the save and after any subscriptions already pushed to earlier
     * invitees.
     */
    @Override
    public Channel createNewChannel(CreateChannelMessage createChannelMessage) {
        try {
            asserts(createChannelMessage);
            final var channel = createChannel(createChannelMessage);
            // Stored on the request because subscribeUserToChannel and sendInviteToParticipants
            // read the channel, its route and id from there.
            createChannelMessage.setChannel(channel);
            save(channel);
            subscribeUserToChannel(createChannelMessage);
            sendInviteToParticipants(createChannelMessage);
            return channel;
        } catch (Exception e) {
            throw new CreateChannelException(createChannelMessage, e, CHANNEL_SERVICE);
        }
    }

    /**
     * Spring Assert throws IllegalArgumentException. channelName is only null-checked, so an empty
     * name passes, while invitees must be a non-null, non-empty collection.
     */
    private static void asserts(CreateChannelMessage createChannelMessage) {
        Assert.notNull(createChannelMessage, "request must not be null");
        Assert.notNull(createChannelMessage.getChannelName(), "channelName cannot be null");
        Assert.notEmpty(createChannelMessage.getInvitees(), "invitees cannot be empty or null");
    }

    /**
     * Returns true or throws; it never returns false. The stored channel is loaded first because
     * its participant list drives freezeSubscriptions, and an unknown id raises
     * ChannelNotFoundException, which is then wrapped.
     */
    @Override
    public boolean freezeChannel(String channelId) {
        try {
            Assert.notNull(channelId, "channelId cannot be null");
            final var channel = findByChannelId(channelId);
            if (channel == null) {
                throw new ChannelNotFoundException("Channel not found with id " + channelId);
            }
            // Resolves to the private overload taking a Channel, which sets the active flag to
            // false.
            freezeChannel(channel);
            freezeSubscriptions(channel);
            return true;
        } catch (Exception e) {
            throw new FreezeChannelException(e, CHANNEL_SERVICE);
        }
    }

    /**
     * Null when no channel has this id, as with MongoOperations.findOne.
     */
    @Override
    public Channel findByChannelId(String channelId) {
        return findOne(Query.query(Criteria.where(CHANNEL_ID.value).is(channelId)));
    }

    @Override
    public Channel findByChannelByRoute(String route) {
        return findOne(Query.query(Criteria.where(ROUTE.value).is(route)));
    }

    /**
     * Uses $push, so the participant is appended with no duplicate check. If no channel has the
     * id, nothing changes and no error is raised.
     */
    @Override
    public void pushParticipantsToChannel(String channelId, Participant participant) {
        updateFirst(Query.query(Criteria.where(CHANNEL_ID.value).is(channelId)),
                new Update().push(PARTICIPANTS.value, participant));
    }

    private void freezeChannel(Channel channel) {
        updateFirst(
                Query.query(Criteria.where(CHANNEL_ID.value).is(channel.getChannelId())),
                Update.update(ACTIVE.value, false)
        );
    }

    /**
     * One freezeSubscription call per participant of the stored channel, keyed by username and
     * channel id.
     */
    private void freezeSubscriptions(Channel channel) {
        for (var participant : channel.getParticipants()) {
            userService.freezeSubscription(participant.getUsername(), channel.getChannelId());
        }
    }

    /**
     * Clears participants on the shared Channel object before it is embedded in each Subscription.
     * The saved document keeps its list because save ran first, but the Channel returned by
     * createNewChannel comes back with null participants. Invitees whose user already has a
     * subscription for the route are skipped, and an unknown username throws and stops the loop.
     */
    private void subscribeUserToChannel(CreateChannelMessage createChannelMessage) {
        final var channel = createChannelMessage.getChannel();
        channel.setParticipants(null);
        createChannelMessage.getInvitees().forEach(participant -> {
            final var user = userService.findByUsername(participant.getUsername());
            if (user == null) {
                throw new ClientNotFoundException("Client not found with name " + participant.getUsername());
            } else if (!user.hasSubscription(channel.getRoute())) {
                final var subscription = new Subscription();
                subscription.setSubscriptionId(UUID.randomUUID().toString());
                subscription.setChannel(channel);
                // When this yields an invite for the username, its permissions are copied;
                // otherwise setPermissions is never called.
                final var invitedUser = createChannelMessage.findInviteByUser(user.getUsername());
                if (invitedUser != null) {
                    subscription.setPermissions(invitedUser.getPermissions());
                }
                userService.pushSubscription(user.getUsername(), subscription);
            }
        });
    }


    /**
     * The channel id, the receiver (set to that same id) and the group flag go onto the request
     * before findRoute, so the route is computed from a request that already names the new
     * channel.
     */
    private Channel createChannel(CreateChannelMessage requestMessage) {
        final var channel = new Channel();
        channel.setTraceId(requestMessage.getTraceId());
        channel.setChannelName(requestMessage.getChannelName());
        channel.setChannelId(UUID.randomUUID().toString());
        channel.setCreatedBy(requestMessage.getSender());
        channel.setParticipants(requestMessage.getInvitees());

        requestMessage.setChannelId(channel.getChannelId());
        requestMessage.setReceiver(channel.getChannelId());
        requestMessage.setIsGroup(Boolean.TRUE);
        channel.setRoute(messageClient.findRoute(requestMessage));
        return channel;
    }

    /**
     * Every invite shares the trace id, route, channel id, name and sender. Each invite's receiver
     * is the invitee's username and its permissions are that invitee's own.
     */
    private void sendInviteToParticipants(CreateChannelMessage createChannelMessage) {
        createChannelMessage.getInvitees().forEach(invitee -> {
            final var inviteChannelMessage = new InviteChannelMessage();
            inviteChannelMessage.setTraceId(createChannelMessage.getTraceId());
            inviteChannelMessage.setRoute(createChannelMessage.getChannel().getRoute());
            inviteChannelMessage.setChannelId(createChannelMessage.getChannel().getChannelId());
            inviteChannelMessage.setChannelName(createChannelMessage.getChannel().getChannelName());
            inviteChannelMessage.setSender(createChannelMessage.getSender());
            inviteChannelMessage.setReceiver(invitee.getUsername());
            inviteChannelMessage.setPermissions(invitee.getPermissions());
            publish(inviteChannelMessage);
        });
    }

    @Override
    public void publish(Message message) {
        messageClient.publish(message);
    }

    /**
     * Each persistence override passes the CHANNELS collection name to MongoOperations.
     */
    @Override
    public Channel save(Channel objectToSave) {
        return mongoClient.save(objectToSave, CHANNELS.value);
    }

    @Override
    public UpdateResult updateFirst(Query query, UpdateDefinition update) {
        return mongoClient.updateFirst(query, update, CHANNELS.value);
    }

    /**
     * Null when nothing matches.
     */
    @Override
    public Channel findOne(Query query) {
        return mongoClient.findOne(query, Channel.class, CHANNELS.value);
    }

    @Override
    public boolean exists(Query query) {
        return mongoClient.exists(query, CHANNELS.value);
    }

    @Override
    public DeleteResult remove(Query query) {
        return mongoClient.remove(query, CHANNELS.value);
    }

    @Override
    public UpdateResult updateMulti(Query query, UpdateDefinition update) {
        return mongoClient.updateMulti(query, update, CHANNELS.value);
    }

    @Override
    public List<Channel> find(Query query) {
        return mongoClient.find(query, Channel.class, CHANNELS.value);
    }
}
