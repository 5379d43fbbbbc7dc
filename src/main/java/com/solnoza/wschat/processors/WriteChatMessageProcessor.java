/*
 * Handles write notifications by casting the converted message to WriteChatMessage and publishing
 * it. Nothing is queued here, so sendQueue never leads to receiveFromQueue for this processor. A
 * publish failure is rethrown after the package is logged, and the base class's error handling
 * then records it.
 */
package com.solnoza.wschat.processors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnoza.wschat.clients.MessageClient;
import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.model.messages.WriteChatMessage;
import com.solnoza.wschat.service.ChannelService;
import com.solnoza.wschat.service.ChatMessageService;
import com.solnoza.wschat.service.ChatService;
import com.solnoza.wschat.service.ErrorService;
import com.solnoza.wschat.service.PackageService;
import com.solnoza.wschat.service.UserService;

public class WriteChatMessageProcessor extends MessageProcessor {
    public WriteChatMessageProcessor(MessageClient messageClient,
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
        // A message of any other type throws ClassCastException here, which process records as a
        // PROCESSING_ERROR.
        final WriteChatMessage writeChatMessage = (WriteChatMessage) message;
        publish(writeChatMessage);
    }

    // Write notifications are only forwarded, never queued.
    @Override
    public void receiveFromQueue(Message message) {

    }
}
