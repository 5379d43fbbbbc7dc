/*
 * Validates a delete request for a non-blank chat key and message id, then publishes it. It never
 * queues the request, and its receiveFromQueue does nothing, so this class changes no stored chat
 * or message data. An invalid request throws IllegalArgumentException from Assert before anything
 * is published.
 */
package com.solnoza.wschat.processors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnoza.wschat.clients.MessageClient;
import com.solnoza.wschat.model.messages.DeleteChatMessage;
import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.service.ChannelService;
import com.solnoza.wschat.service.ChatMessageService;
import com.solnoza.wschat.service.ChatService;
import com.solnoza.wschat.service.ErrorService;
import com.solnoza.wschat.service.PackageService;
import com.solnoza.wschat.service.UserService;

import org.springframework.util.Assert;

public class DeleteChatMessageProcessor extends MessageProcessor {

    public DeleteChatMessageProcessor(MessageClient messageClient,
                                      ObjectMapper objectMapper,
                                      PackageService packageService,
                                      ErrorService errorService,
                                      ChannelService channelService,
                                      UserService userService,
                                      ChatService chatService,
                                      ChatMessageService chatMessageService)
    {
        super(messageClient, objectMapper, packageService, errorService, channelService, userService, chatService, chatMessageService);
    }

    @Override
    public void processMessage(Message message) {
        final DeleteChatMessage deleteChatMessage = (DeleteChatMessage) message;
        asserts(deleteChatMessage);
        publish(deleteChatMessage);
    }

    private static void asserts(DeleteChatMessage message) {
        // Assert.hasText rejects null, empty and whitespace-only values.
        Assert.hasText(message.getChatKey(),"ChatKey cannot be empty");
        Assert.hasText(message.getMessageId(), "MessageId cannot be empty");
    }

    /**
     * Empty body: nothing is stored or updated when a delete request comes back from the queue.
     */
    @Override
    public void receiveFromQueue(Message message) {

    }
}
