/*
 * Base for the chat processors. It turns an incoming MessageRequest into a typed Message, hands it
 * to the subclass's processMessage, and records failures through ErrorService. Follow-up work is
 * put on an in-memory queue by sendQueue and drained by consumeQueueAsync, which runs
 * receiveFromQueue for each entry on another thread. One lock guards both request handling and
 * queue draining, so one processor instance handles one request or one drain at a time. Incoming
 * and outgoing packages are both stored asynchronously through PackageService.
 */
package com.solnoza.wschat.processors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnoza.wschat.clients.JsureMongoClient;
import com.solnoza.wschat.clients.MessageClient;
import com.solnoza.wschat.exceptions.GeneralMessagingException;
import com.solnoza.wschat.exceptions.MessageCloneException;
import com.solnoza.wschat.exceptions.UnknownMessageException;
import com.solnoza.wschat.exceptions.enums.ExceptionType;
import com.solnoza.wschat.model.messages.ChatMessage;
import com.solnoza.wschat.model.messages.CreateChannelMessage;
import com.solnoza.wschat.model.messages.DeleteChatMessage;
import com.solnoza.wschat.model.messages.DeliveredMessage;
import com.solnoza.wschat.model.messages.FetchRegistryMessage;
import com.solnoza.wschat.model.messages.InviteChannelMessage;
import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.model.messages.SeenChatMessage;
import com.solnoza.wschat.model.messages.WriteChatMessage;
import com.solnoza.wschat.model.messages.enums.Direction;
import com.solnoza.wschat.model.messages.enums.MessageStatus;
import com.solnoza.wschat.model.request.MessageRequest;
import com.solnoza.wschat.service.ChannelService;
import com.solnoza.wschat.service.ChatMessageService;
import com.solnoza.wschat.service.ChatService;
import com.solnoza.wschat.service.ErrorService;
import com.solnoza.wschat.service.MessagePublisher;
import com.solnoza.wschat.service.PackageService;
import com.solnoza.wschat.service.UserService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.MessagingException;

@Slf4j
@RequiredArgsConstructor
public abstract class MessageProcessor implements MessagePublisher {
    /**
     * Holds pending messages for receiveFromQueue. sendQueue fills it, and it is emptied only
     * while JsureMongoClient reports its connection state as true.
     */
    private final ConcurrentLinkedQueue<Message> processes = new ConcurrentLinkedQueue<>();

    /**
     * Shared by process and consumeQueueAsync. Java monitors are reentrant, so a drain started by
     * sendQueue from inside processMessage runs while process still holds this lock.
     */
    private final Object lock = new Object();

    private final MessageClient messageClient;
    private final ObjectMapper objectMapper;
    private final PackageService packageService;

    private final ErrorService errorService;
    protected final ChannelService channelService;
    protected final UserService userService;
    protected final ChatService chatService;
    protected final ChatMessageService chatMessageService;

    public abstract void processMessage(Message message);

    public abstract void receiveFromQueue(Message message);

    /**
     * Conversion and processing run under the lock, so concurrent calls on one processor run one
     * after another. Any exception, including one for an unknown type, is stored as an error and
     * is not thrown to the caller.
     */
    public void process(MessageRequest message) {
        synchronized (lock) {
            // Stays null if conversion fails, so the stored error then carries no message.
            Message incommingMessage = null;
            try {
                incommingMessage = convertAndLogMessage(message);
                processMessage(incommingMessage);
            } catch (Exception e) {
                handleException(e, incommingMessage);
            }
        }
    }

    /**
     * Errors that are already GeneralMessagingException are mapped as they are. Anything else is
     * first wrapped as a PROCESSING_ERROR that names the concrete processor class, and the mapped
     * error is then saved.
     */
    private void handleException(Exception e, Message incommingMessage) {
        com.solnoza.wschat.model.Error error;
        if (e instanceof GeneralMessagingException me) {
            error = errorService.mapError(me);
        } else {
            error = errorService.mapError(new GeneralMessagingException(incommingMessage, this.getClass().getSimpleName(), e, ExceptionType.PROCESSING_ERROR, null));
        }
        errorService.save(error);
    }

    private Message convertAndLogMessage(MessageRequest message) {
        Message incommingMessage = convertMessage(message);

        // The package save runs on the default async executor and is never awaited. process
        // therefore continues before the save finishes, and save failures do not reach
        // handleException.
        logPackageAsync(copy(incommingMessage, incommingMessage.getClass()));
        return incommingMessage;
    }

    private void logPackageAsync(final Message message) {
        CompletableFuture.runAsync(() -> packageService.save(message));
    }

    /**
     * The package is logged whether or not sending succeeds. A MessagingException from the client
     * is rethrown after logging, and when called from process it ends in handleException.
     */
    @Override
    public void publish(Message message) {
        try {
            messageClient.publish(message);
            logPackageAsync(message);
        } catch (MessagingException e) {
            logPackageAsync(message);
            throw e;
        }
    }

    /**
     * Converts the value through Jackson's convertValue into clzz, for example a request payload
     * into a SeenChatMessage. A conversion failure surfaces as MessageCloneException.
     */
    protected <T extends Message> T copy(Object message, Class<? extends T> clzz) {
        try {
            return objectMapper.convertValue(message, clzz);
        } catch (IllegalArgumentException e) {
            throw new MessageCloneException(e.getMessage());
        }
    }

    /**
     * The result of copy is queued and draining starts at once. If the connection state is false,
     * the entry stays queued until a later consumeQueueAsync call.
     */
    protected void sendQueue(Message message) {
        log.info("Sending message to [Queue@{}@{}] with trace id {}", this.getClass().getSimpleName(), System.identityHashCode(this), message.getTraceId());
        processes.offer(copy(message, message.getClass()));
        consumeQueueAsync();
    }

    /**
     * Polls until the queue is empty while holding the lock. Each message goes to receiveFromQueue
     * on the default async executor, so the drain does not wait for that work, and failures are
     * passed to handleException together with that message.
     */
    public void consumeQueueAsync() {
        if (JsureMongoClient.getConnectionState()) {
            synchronized (lock) {
                while (!processes.isEmpty()) {
                    Message message = processes.poll();
                    if (message != null) {
                        log.info("Message received from [Queue@{}@{}] with message trace id : [{}]", this.getClass().getSimpleName(), System.identityHashCode(this), message.getTraceId());
                        CompletableFuture.runAsync(() -> receiveFromQueue(message)).exceptionally(throwable -> {
                            handleException((Exception) throwable, message);
                            return null;
                        });
                    }
                }
            }
        }
    }

    /**
     * Picks the target class from the request type, so CHAT_MESSAGE turns the payload into a
     * ChatMessage. The result is then marked inbound with status DELIVERED_BY_SERVER. A type with
     * no case throws UnknownMessageException.
     */
    private Message convertMessage(MessageRequest message) {
        Message incommingMessage;
        switch (message.getType()) {
            case CHAT_MESSAGE -> incommingMessage = copy(message.getPayload(), ChatMessage.class);
            case CHAT_MESSAGE_DELIVERED -> incommingMessage = copy(message.getPayload(), DeliveredMessage.class);
            case CREATE_CHANNEL_REQUEST -> incommingMessage = copy(message.getPayload(), CreateChannelMessage.class);
            case INVITE_CHANNEL -> incommingMessage = copy(message.getPayload(), InviteChannelMessage.class);
            case FETCH_REGISTRY -> incommingMessage = copy(message.getPayload(), FetchRegistryMessage.class);
            case DELETE_CHAT_MESSAGE -> incommingMessage = copy(message.getPayload(), DeleteChatMessage.class);
            case WRITE_CHAT_MESSAGE -> incommingMessage = copy(message.getPayload(), WriteChatMessage.class);
            case SEEN_CHAT_MESSAGE -> incommingMessage = copy(message.getPayload(), SeenChatMessage.class);
            default -> throw new UnknownMessageException("Unknown message type: " + message.getType());
        }
        incommingMessage.setDirection(Direction.IN);
        incommingMessage.changeStatus(MessageStatus.DELIVERED_BY_SERVER);
        return incommingMessage;
    }
}
