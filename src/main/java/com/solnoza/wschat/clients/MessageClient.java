/*
 * Publishing contract extended with findRoute, which gives the destination a message would be sent
 * to.
 */
package com.solnoza.wschat.clients;

import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.service.MessagePublisher;

public interface MessageClient extends MessagePublisher {

    String findRoute(Message message);
}
