/*
 * Adds route lookup for a message to the MessagePublisher contract.
 */
package com.solnoza.wschat.service;

import com.solnoza.wschat.model.messages.Message;

public interface MessageClient extends MessagePublisher {
    String findRoute(Message message);
}
