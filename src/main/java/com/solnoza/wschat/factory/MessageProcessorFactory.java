/*
 * Hands out one MessageProcessor per MessageType, building each one on its first request and
 * caching it in a static map, and can later start queue consumption on all cached processors.
 * Every processor gets the same eight injected collaborators in the same order, so a new type
 * needs one more case passing them that way. getMessageProcessor must already have run for a type
 * before consumeProcessQueues, because the latter only reaches processors already in the map.
 */
package com.solnoza.wschat.factory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnoza.wschat.clients.MessageClient;
import com.solnoza.wschat.exceptions.UnknownProcessorException;
import com.solnoza.wschat.model.messages.enums.MessageType;
import com.solnoza.wschat.processors.ChatMessageProcessor;
import com.solnoza.wschat.processors.DeleteChatMessageProcessor;
import com.solnoza.wschat.processors.DeliveredMessageProcessor;
import com.solnoza.wschat.processors.FetchRegistryMessageProcessor;
import com.solnoza.wschat.processors.InviteMessageProcessor;
import com.solnoza.wschat.processors.MessageProcessor;
import com.solnoza.wschat.processors.SeenChatMessageProcessor;
import com.solnoza.wschat.processors.WriteChatMessageProcessor;
import com.solnoza.wschat.service.ChannelService;
import com.solnoza.wschat.service.ChatMessageService;
import com.solnoza.wschat.service.ChatService;
import com.solnoza.wschat.service.ErrorService;
import com.solnoza.wschat.service.PackageService;
import com.solnoza.wschat.service.UserService;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MessageProcessorFactory {

    /**
     * Static, so every instance of this class shares one cache for as long as the class stays
     * loaded; each key maps to the single processor built for it.
     */
    private static final ConcurrentHashMap<MessageType, MessageProcessor> MESSAGE_PROCESSORS = new ConcurrentHashMap<>();
    private final MessageClient messageClient;
    private final ObjectMapper objectMapper;
    private final UserService userService;
    private final ChannelService channelService;
    private final ChatService chatService;
    private final ChatMessageService chatMessageService;
    private final PackageService packageService;
    private final ErrorService errorService;
    /**
     * Guards the check-then-create step in getMessageProcessor, so two threads calling this
     * instance for the same type at once do not each build a processor.
     */
    private final Object lock = new Object();

    public MessageProcessor getMessageProcessor(MessageType messageType) {
        synchronized (lock) {
            MessageProcessor messageProcessor = MESSAGE_PROCESSORS.get(messageType);
            // On a miss the processor for this type is built here; on a hit the cached instance is
            // reused, so there is one processor per type.
            if (messageProcessor == null) {
                switch (messageType) {
                    case CHAT_MESSAGE -> {
                        messageProcessor = new ChatMessageProcessor(messageClient, objectMapper, packageService, errorService,
                                channelService, userService, chatService, chatMessageService);

                    }
                    case CHAT_MESSAGE_DELIVERED -> {
                        messageProcessor = new DeliveredMessageProcessor(messageClient, objectMapper, packageService,
                                errorService, channelService, userService, chatService, chatMessageService);

                    }
                    case INVITE_CHANNEL -> {
                        messageProcessor = new InviteMessageProcessor(messageClient, objectMapper, packageService, errorService,
                                channelService, userService, chatService, chatMessageService);

                    }
                    case FETCH_REGISTRY -> {
                        messageProcessor = new FetchRegistryMessageProcessor(messageClient, objectMapper, packageService, errorService,
                                channelService, userService, chatService, chatMessageService);

                    }
                    case DELETE_CHAT_MESSAGE -> {
                        messageProcessor = new DeleteChatMessageProcessor(messageClient, objectMapper, packageService, errorService,
                                channelService, userService, chatService, chatMessageService);
                    }
                    case WRITE_CHAT_MESSAGE -> {
                        messageProcessor = new WriteChatMessageProcessor(messageClient, objectMapper, packageService, errorService,
                                channelService, userService, chatService, chatMessageService);
                    }
                    case SEEN_CHAT_MESSAGE -> {
                        messageProcessor = new SeenChatMessageProcessor(messageClient, objectMapper, packageService, errorService,
                                channelService, userService, chatService, chatMessageService);
                    }
                    // A MessageType with no case here is rejected and nothing is cached, so each
                    // later request for it throws again.
                    default -> throw new UnknownProcessorException("Unknown message type: " + messageType);
                }
                // Caches the new processor so later calls for the same type return this instance.
                MESSAGE_PROCESSORS.put(messageType, Objects.requireNonNull(messageProcessor));
            }
            // Reads back from the map, so the miss and hit paths return the same cached instance.
            return MESSAGE_PROCESSORS.get(messageType);
        }
    }

    public void consumeProcessQueues() {
        // Starts asynchronous queue consumption only on processors created so far; a type never
        // requested is skipped, and a second call invokes consumeQueueAsync again on each.
        MESSAGE_PROCESSORS.values().forEach(MessageProcessor::consumeQueueAsync);
    }
}
