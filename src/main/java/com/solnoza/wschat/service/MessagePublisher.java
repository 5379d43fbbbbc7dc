/*
 * Single-method contract for sending a Message; ChannelServiceImpl hands it to MessageClient.
 */
package com.solnoza.wschat.service;

import com.solnoza.wschat.model.messages.Message;

public interface MessagePublisher {

    void publish(Message message);
}
