/*
 * Freezes and unfreezes chat as the database connection drops or returns, polled every five
 * seconds through the SystemWatchdog contract. Each poll compares the connection state with the
 * freezeChatSystem flag, so clients are notified only on a change. On loss, every connected client
 * gets a freeze message. On recovery, the processor queues are consumed first and then every
 * client gets an unfreeze message. All messages go out through the message client.
 */
package com.solnoza.wschat.managers;

import com.solnoza.wschat.clients.JsureMongoClient;
import com.solnoza.wschat.clients.MessageClient;
import com.solnoza.wschat.factory.MessageProcessorFactory;
import com.solnoza.wschat.model.Client;
import com.solnoza.wschat.model.messages.ChatSystemFreezeMessage;
import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.service.MessagePublisher;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
public class ChatSystemWatchdog implements MessagePublisher, SystemWatchdog {

    /**
     * Records whether clients were last told to freeze, which keeps each transition from being
     * announced again on every poll.
     */
    private boolean freezeChatSystem = false;

    private final MessageClient messageClient;

    private final WebsocketSessionManager websocketSessionManager;

    private final MessageProcessorFactory messageProcessorFactory;

    @Override
    public void watch() {
        // Catching everything matters here: a fixed-delay task that throws is never run again by
        // its scheduled executor.
        try {
            shouldFreeze();
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
        }
    }

    private void shouldFreeze() {
        if (!isConnectedToDb() && !freezeChatSystem) {
            log.warn("Chat system freeze process has been started because database connection is not available");
            websocketSessionManager.getConnectedClients().forEach(client -> notifyClients(client, true));
            freezeChatSystem = true;
            log.warn("Chat freeze process is complete");
        }
        if (isConnectedToDb() && freezeChatSystem) {
            log.warn("Chat system unfreeze process has been started.. database connection is available again..");
            // Queued work is consumed before any client is told it may resume.
            messageProcessorFactory.consumeProcessQueues();
            websocketSessionManager.getConnectedClients().forEach(client -> notifyClients(client, false));
            freezeChatSystem = false;
            log.warn("Chat unfreeze process is complete");
        }
    }

    @Override
    public TimeUnit watchdogTimeUnit() {
        return TimeUnit.SECONDS;
    }

    @Override
    public Long watchdogFixedDelay() {
        return 5L;
    }

    private boolean isConnectedToDb() {
        return JsureMongoClient.getConnectionState();
    }

    private void notifyClients(Client client, boolean freeze) {
        ChatSystemFreezeMessage chatSystemFreezeMessage = new ChatSystemFreezeMessage();
        // Each message is addressed to a single username, with "server" as sender.
        chatSystemFreezeMessage.setReceiver(client.getUsername());
        chatSystemFreezeMessage.setFreeze(freeze);
        chatSystemFreezeMessage.setSender("server");
        publish(chatSystemFreezeMessage);
    }

    @Override
    public void publish(Message message) {
        messageClient.publish(message);
    }

    @Override
    public int getPhase() {
        return 2;
    }
}
