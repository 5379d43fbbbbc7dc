/*
 * Receives chat messages sent to the /chat.sendMessage destination and hands each one to the
 * processor the factory selects for its type.
 */
package com.solnoza.wschat.controller;

import com.solnoza.wschat.factory.MessageProcessorFactory;
import com.solnoza.wschat.model.request.MessageRequest;
import com.solnoza.wschat.processors.MessageProcessor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Controller;

@Controller
@Slf4j
public class WebsocketMessageController {

    private final MessageProcessorFactory messageProcessorFactory;

    public WebsocketMessageController(MessageProcessorFactory messageProcessorFactory) {
        this.messageProcessorFactory = messageProcessorFactory;
    }


    @MessageMapping("/chat.sendMessage")
    public void sendMessage(
            @Payload MessageRequest message)  {
        // Nothing is returned, so any reply or broadcast is left to the chosen processor; a
        // failure in process propagates out of this handler.
        MessageProcessor messageProcessor = messageProcessorFactory.getMessageProcessor(message.getType());
        messageProcessor.process(message);
    }
}
