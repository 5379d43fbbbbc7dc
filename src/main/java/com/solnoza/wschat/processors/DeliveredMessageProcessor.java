/*
 * Records that a participant has received a chat message. processMessage checks the message id and
 * delivery time, publishes the notice and queues it. receiveFromQueue then waits until the chat
 * message with that id is stored. It sets the notice sender's delivered flag and time on the
 * stored message, then on the matching history entry in its chat. The notice's sender is treated
 * as the owner whose detail is updated. The polling step is needed because a notice can be handled
 * before the chat message it refers to has been saved.
 */
package com.solnoza.wschat.processors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnoza.wschat.clients.MessageClient;
import com.solnoza.wschat.model.messages.ChatMessage;
import com.solnoza.wschat.model.messages.DeliveredMessage;
import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.service.ChannelService;
import com.solnoza.wschat.service.ChatMessageService;
import com.solnoza.wschat.service.ChatService;
import com.solnoza.wschat.service.ErrorService;
import com.solnoza.wschat.service.PackageService;
import com.solnoza.wschat.service.UserService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;

@Slf4j
public class DeliveredMessageProcessor extends MessageProcessor {

    public DeliveredMessageProcessor(MessageClient messageClient,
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
        final DeliveredMessage deliveredMessage = (DeliveredMessage) message;
        asserts(deliveredMessage);
        publish(deliveredMessage);
        sendQueue(deliveredMessage);
    }

    private static void asserts(DeliveredMessage deliveredMessage) {
        Assert.hasText(deliveredMessage.getMessageId(),"Message id cannot be empty");
        // Delivered time must be present because it is written unchanged into both the message and
        // the chat.
        Assert.notNull(deliveredMessage.getDeliveredTime(), "Delivered time cannot be null");
    }

    @Override
    public void receiveFromQueue(Message message) {
        DeliveredMessage deliveredMessage = (DeliveredMessage) message;
        this.updateStatus(deliveredMessage);
    }

    public void updateStatus(DeliveredMessage deliveredMessage) {
        // With 20 attempts 100 ms apart there are 20 lookups and at most 19 sleeps, about 1.9 s of
        // waiting. After that the notice is dropped with only a log line.
        if (this.waitIfNotExists(deliveredMessage, 20, 100)) {
            this.updateMessages(deliveredMessage);
            // The notice carries only the message id, so the chat key is read from the stored
            // message.
            ChatMessage chatMessage = chatMessageService.findMessageByMessageId(deliveredMessage.getMessageId());
            this.updateChat(deliveredMessage, chatMessage);
        }
    }

    private void updateChat(DeliveredMessage deliveredMessage, ChatMessage chatMessage) {
        // The flag and the time are written by two separate calls keyed on chat key, message id
        // and owner.
        chatService.updateMessageOwnerDeliveredStatusByChatKeyAndMessageId(chatMessage.getChatKey(), deliveredMessage.getMessageId(), deliveredMessage.getSender(), true);
        chatService.updateMessageOwnerDeliveredTimeByChatKeyAndMessageId(chatMessage.getChatKey(), deliveredMessage.getMessageId(), deliveredMessage.getSender(), deliveredMessage.getDeliveredTime());
    }

    private void updateMessages(DeliveredMessage deliveredMessage) {
        // The message document is updated before the chat, using the same owner and message id.
        chatMessageService.updateMessageOwnerDeliveredStatusByMessageId(deliveredMessage.getSender(), deliveredMessage.getMessageId(), true);
        chatMessageService.updateMessageOwnerDeliveredTimeByMessageId(deliveredMessage.getSender(), deliveredMessage.getMessageId(), deliveredMessage.getDeliveredTime());
    }

    // Polls until the delivered message has been saved, waiting between attempts
    private synchronized boolean waitIfNotExists(DeliveredMessage deliveredMessage, int maxAttempts, long waitTimeMillis) {
        boolean exists = this.messageExists(deliveredMessage);
        // On the last attempt (maxAttempts 1) there is no sleep before returning false.
        if (!exists && maxAttempts != 1) {
            this.waitSave(waitTimeMillis);
            return this.waitIfNotExists(deliveredMessage, maxAttempts - 1, waitTimeMillis);
        } else if (!exists) {
            log.info("Max attempt limit exceeded continue with next message...");
            return false;
        } else {
            log.info("Message found continue update processing...");
            return true;
        }
    }

    private boolean messageExists(DeliveredMessage deliveredMessage) {
        return chatMessageService.existsMessageByMessageId(deliveredMessage.getMessageId());
    }

    private void waitSave(long waitTimeMillis) {
        try {
            log.info("Message not saved yet. Pending {} ms for saving...", waitTimeMillis);
            Thread.sleep(waitTimeMillis);
        } catch (InterruptedException e) {
            // This restores the interrupt flag. Later sleeps then throw at once, so the remaining
            // attempts run back to back without waiting.
            Thread.currentThread().interrupt();
        }
    }
}
