/*
 * Handles a join request in two phases. processMessage checks that a channel with the requested
 * route exists, announces the join to the channel when it is a first join to a non-base route,
 * then passes the message on through sendQueue. receiveFromQueue does the writes: it adds the
 * sender to the channel's participants and adds the channel to the user's subscribedChannels. Each
 * phase loads the channel again by route and throws ChannelNotFoundException when none matches.
 */
package com.solnoza.wschat.processors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnoza.wschat.exceptions.ChannelNotFoundException;
import com.solnoza.wschat.exceptions.ClientNotFoundException;
import com.solnoza.wschat.model.Channel;
import com.solnoza.wschat.model.User;
import com.solnoza.wschat.model.messages.InformationMessage;
import com.solnoza.wschat.model.messages.JoinMessage;
import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.model.statics.CollectionChannelStatics;

import java.util.Optional;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.messaging.simp.SimpMessagingTemplate;

public class JoinMessageProcessor extends MessageProcessor {

    public JoinMessageProcessor(SimpMessagingTemplate messagingTemplate, MongoOperations mongoClient,
            ObjectMapper objectMapper) {
        super(messagingTemplate, mongoClient, objectMapper);
    }

    @Override
    public void processMessage(Message message) {
        JoinMessage joinMessage = (JoinMessage) message;
        Channel channel = findChannel(joinMessage)
                .orElseThrow(() -> new ChannelNotFoundException(joinMessage.getChannelId()));

        // The notice is skipped for base routes and for senders the channel already reports as
        // joined.
        if (!joinMessage.isBaseRoute() && !channel.isClientJoined(message.getSender())) {
            sendUserJoinInfoToChannel(joinMessage);
        }

        // This runs even when no notice was sent, so the checks in receiveFromQueue decide what
        // gets written.
        sendQueue(message);
    }

    @Override
    public void receiveFromQueue(Message message) {
        JoinMessage joinMessage = (JoinMessage) message;

        // The channel is read again here rather than passed along, so the checks use the stored
        // state at the time of writing.
        Channel channel = findChannel(joinMessage)
                .orElseThrow(() -> new ChannelNotFoundException(joinMessage.getChannelId()));

        // This order matters: updateUserSubscription clears participants on this same Channel
        // instance, so updateChannel has to make its check first.
        updateChannel(channel, joinMessage);
        updateUserSubscription(channel, joinMessage);
    }

    private Optional<Channel> findChannel(JoinMessage joinMessage) {
        // The lookup matches on the route field, and a null result becomes an empty Optional.
        return Optional.ofNullable(findOne(Query.query(Criteria.where(CollectionChannelStatics.ROUTE.propName).is(joinMessage.getRoute())), Channel.class,
                CollectionChannelStatics.COLLECTION_CHANNELS.propName));
    }

    private void sendUserJoinInfoToChannel(JoinMessage joinMessage) {
        InformationMessage informationMessage = new InformationMessage();
        informationMessage.setTraceId(joinMessage.getTraceId());
        informationMessage.setText(joinMessage.getSender() + " gruba katıldı.");
        // The receiver is the channel id with the group flag set, which addresses the notice to
        // the channel as a whole.
        informationMessage.setReceiver(joinMessage.getChannelId());
        informationMessage.setGroup(true);
        publishMessage(informationMessage);
    }

    private void updateChannel(Channel channel, JoinMessage joinMessage) {
        // This is the same guard as in processMessage. Because a push appends without checking, a
        // repeat join would otherwise add the sender to participants twice.
        if (joinMessage.isBaseRoute() || channel.isClientJoined(joinMessage.getSender())) {
            return;
        }
        // The update matches the channel by its channel id field, while findChannel matched it by
        // route.
        updateFirst(Query.query(Criteria.where(CollectionChannelStatics.CHANNEL_ID.propName).is(joinMessage.getChannelId())),
                new Update().push(CollectionChannelStatics.PARTICIPANTS.propName, joinMessage.getSender()),
                CollectionChannelStatics.COLLECTION_CHANNELS.propName);
    }

    private void updateUserSubscription(Channel channel, JoinMessage joinMessage) {
        User user = findOne(Query.query(Criteria.where("username").is(joinMessage.getSender())), User.class, "users");
        if (user == null) {
            throw new ClientNotFoundException("Client not found with name " + joinMessage.getSender());
        }
        // An existing subscription to this route stops a second copy of the channel from being
        // appended.
        if (user.hasSubscription(channel.getRoute())) {
            return;
        }
        // Participants are cleared so the channel copy stored in the user document carries no
        // participant list.
        channel.setParticipants(null);
        updateFirst(Query.query(Criteria.where("username").is(user.getUsername())),
                new Update().push("subscribedChannels", channel), "users");
    }

}
