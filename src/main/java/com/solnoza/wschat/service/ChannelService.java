/*
 * Contract for creating, freezing and finding chat channels and adding participants, combined with
 * generic Channel persistence and message publishing.
 */
package com.solnoza.wschat.service;

import com.solnoza.wschat.model.Channel;
import com.solnoza.wschat.model.Participant;
import com.solnoza.wschat.model.messages.CreateChannelMessage;

/**
 * ChannelServiceImpl implements this and keeps channels in the CHANNELS Mongo collection.
 */
public interface ChannelService extends MongoPersistenceManager<Channel>, MessagePublisher {

    Channel createNewChannel(CreateChannelMessage createChannelMessage);

    boolean freezeChannel(String channelId);

    Channel findByChannelId(String channelId);

    Channel findByChannelByRoute(String route);

    void pushParticipantsToChannel(String channelId, Participant participant);
}
