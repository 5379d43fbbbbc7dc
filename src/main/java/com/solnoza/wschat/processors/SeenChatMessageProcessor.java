/*
 * Handles seen receipts. Each receipt is published at once and queued, and the queued entry later
 * marks the stored chat message and its chat entry as seen by the sender. A receipt may arrive
 * before the message it refers to is saved, so the queued work first polls for that message. If
 * the message does not appear within about 1.9 s, the work gives up with only a log line and no
 * stored error. Failed assertions instead end in the base class's error handling.
 */
package com.solnoza.wschat.processors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnoza.wschat.clients.MessageClient;
import com.solnoza.wschat.model.messages.ChatMessage;
import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.model.messages.SeenChatMessage;
import com.solnoza.wschat.service.ChannelService;
import com.solnoza.wschat.service.ChatMessageService;
import com.solnoza.wschat.service.ChatService;
import com.solnoza.wschat.service.ErrorService;
import com.solnoza.wschat.service.PackageService;
import com.solnoza.wschat.service.UserService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;

@Slf4j
public class SeenChatMessageProcessor extends MessageProcessor {
    public SeenChatMessageProcessor(MessageClient messageClient,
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
        // Publishing comes before queuing, so a publish failure is thrown from here and the
        // receipt is never queued.
        final SeenChatMessage seenChatMessage = (SeenChatMessage) message;
        publish(seenChatMessage);
        sendQueue(seenChatMessage);
    }

    @Override
    public void receiveFromQueue(Message message) {
        final SeenChatMessage seenChatMessage = (SeenChatMessage) message;
        // Assert throws IllegalArgumentException for a blank message id or a null seen time.
        // Nothing is then updated, and the failure goes to the queue's error handler.
        asserts(seenChatMessage);
        updateStatus(seenChatMessage);
    }

    private static void asserts(SeenChatMessage seenChatMessage) {
        Assert.hasText(seenChatMessage.getMessageId(), "Message id cannot be empty");
        Assert.notNull(seenChatMessage.getSeenTime(), "SeenTime cannot be null");
    }

    public void updateStatus(SeenChatMessage seenChatMessage) {
        // Makes up to 20 lookups, 100 ms apart. If the message appears on the fifth lookup, four
        // sleeps of 100 ms pass and the update proceeds. If it never appears, nothing is changed.
        if (waitIfNotExists(seenChatMessage, 20, 100)) {
            updateMessages(seenChatMessage);
            // The stored message is read after its status update, only to get the chat key under
            // which the chat keeps this message.
            ChatMessage chatMessage = chatMessageService.findMessageByMessageId(seenChatMessage.getMessageId());
            updateChat(seenChatMessage, chatMessage);
        }
    }

    /**
     * Sets the seen flag and the seen time for the receipt's sender on this message id within the
     * chat found by its key.
     */
    private void updateChat(SeenChatMessage seenChatMessage, ChatMessage chatMessage) {
        chatService.updateMessageOwnerSeenStatusByChatKeyAndMessageId(chatMessage.getChatKey(), seenChatMessage.getMessageId(), seenChatMessage.getSender(), true);
        chatService.updateMessageOwnerSeenTimeByChatKeyAndMessageId(chatMessage.getChatKey(), seenChatMessage.getMessageId(), seenChatMessage.getSender(), seenChatMessage.getSeenTime());
    }

    /**
     * Stores the same seen flag and time against the message itself, keyed by the receipt's
     * sender.
     */
    private void updateMessages(SeenChatMessage seenChatMessage) {
        chatMessageService.updateMessageOwnerSeenStatusByMessageId(seenChatMessage.getSender(), seenChatMessage.getMessageId(), true);
        chatMessageService.updateMessageOwnerSeenTimeByMessageId(seenChatMessage.getSender(), seenChatMessage.getMessageId(), seenChatMessage.getSeenTime());
    }

    // Polls until the seen message has been stored or the attempts run out.
    private synchronized boolean waitIfNotExists(SeenChatMessage seenChatMessage, int maxAttempts, long waitTimeMillis) {
        // Recursion counts maxAttempts down to 1, so a count of n gives n lookups and n-1 waits.
        // The method is synchronized, so on one processor the waits for different receipts run one
        // after another.
        boolean exists = messageExists(seenChatMessage);
        if (!exists && !(maxAttempts == 1)) {
            waitSave(waitTimeMillis);
            return waitIfNotExists(seenChatMessage, maxAttempts - 1, waitTimeMillis);
        } else if (!exists) {
            log.info("Max attempt limit exceeded continue with next message...");
            return false;
        }
        log.info("Message found continue update processing...");
        return true;
    }

    private boolean messageExists(SeenChatMessage seenChatMessage) {
        return chatMessageService.existsMessageByMessageId(seenChatMessage.getMessageId());
    }

    /**
     * On interrupt the flag is restored. Each later sleep in the same polling chain then throws at
     * once, so the remaining lookups run back to back.
     */
    private void waitSave(long waitTimeMillis) {
        try {
            log.info("Message not saved yet. Pending {} ms for saving...", waitTimeMillis);
            Thread.sleep(waitTimeMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
