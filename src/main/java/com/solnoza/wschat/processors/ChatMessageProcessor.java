/*
 * Handles chat messages in two stages: processMessage checks the content, initializes the message,
 * publishes it and queues it, and receiveFromQueue does the storage work later. On receipt, the
 * participants are resolved first and stored on the message, because building the history entry
 * reads them back from it. An existing chat gets a new history entry, and each owner detail is
 * pushed onto the stored message by id. A missing chat is created whole with one entry. Group
 * messages take their participants from the channel whose id is the receiver. Direct messages get
 * a sender and receiver pair.
 */
package com.solnoza.wschat.processors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnoza.wschat.clients.MessageClient;
import com.solnoza.wschat.exceptions.ChannelNotFoundException;
import com.solnoza.wschat.model.Channel;
import com.solnoza.wschat.model.Chat;
import com.solnoza.wschat.model.ChatOwner;
import com.solnoza.wschat.model.MessageHistory;
import com.solnoza.wschat.model.MessageOwnerDetail;
import com.solnoza.wschat.model.Participant;
import com.solnoza.wschat.model.enums.Permission;
import com.solnoza.wschat.model.messages.ChatMessage;
import com.solnoza.wschat.model.messages.Message;
import com.solnoza.wschat.service.ChannelService;
import com.solnoza.wschat.service.ChatMessageService;
import com.solnoza.wschat.service.ChatService;
import com.solnoza.wschat.service.ErrorService;
import com.solnoza.wschat.service.PackageService;
import com.solnoza.wschat.service.UserService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;

@Slf4j
public class ChatMessageProcessor extends MessageProcessor {

    public ChatMessageProcessor(MessageClient messageClient,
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
        // The cast throws ClassCastException if another message type is routed here.
        ChatMessage chatMessage = (ChatMessage) message;
        // Validation runs before initialize and publish, so a message with empty content throws
        // before it goes anywhere.
        asserts(chatMessage);
        chatMessage.initialize();
        publish(chatMessage);
        sendQueue(chatMessage);
    }

    @Override
    public void receiveFromQueue(Message message) {
        final ChatMessage chatMessage = (ChatMessage) message;
        // Must run before the chat branch: createMessageHistory iterates over
        // chatMessage.getParticipants(), so this list has to be set first.
        List<Participant> participants = findChannelParticipants(chatMessage);
        chatMessage.setParticipants(participants);
        // In the existing-chat branch, only the new history entry and the owner details are
        // pushed. In the new-chat branch, the full chat is saved with that entry and the
        // participant list.
        if (chatExists(chatMessage.getChatKey())) {
            MessageHistory messageHistory = this.createMessageHistory(chatMessage);
            this.updateChat(chatMessage, messageHistory);
            this.updateMessages(messageHistory, chatMessage);
        } else {
            Chat chat = this.createNewChat(chatMessage);
            chatService.save(chat);
        }
        // Saved in both branches, so the message carries the owner details that
        // createMessageHistory added to it.
        chatMessageService.save(chatMessage);
    }

    private static void asserts(ChatMessage chatMessage) {
        // Assert.hasText throws IllegalArgumentException for null, empty or whitespace-only
        // content.
        Assert.hasText(chatMessage.getContent(),"Content cannot be empty");
    }

    private void updateMessages(MessageHistory messageHistory, ChatMessage chatMessage) {
        // One push per owner detail, all keyed by the same message id; a direct message makes two
        // pushes.
        messageHistory.getMessageOwnerDetails()
                .forEach(messageOwnerDetail -> chatMessageService.pushMessageOwnerDetailByMessageId(chatMessage.getMessageId(), messageOwnerDetail));
    }

    private void updateChat(ChatMessage chatMessage, MessageHistory messageHistory) {
        chatService.pushMessageHistoryByChatKey(chatMessage.getChatKey(), messageHistory);
    }

    private MessageHistory createMessageHistory(ChatMessage chatMessage) {
        MessageHistory messageHistory = new MessageHistory();
        // The copy's owner details and participants are cleared, so the message embedded in the
        // history entry does not repeat lists the entry and chat already hold.
        ChatMessage copy = copy(chatMessage, ChatMessage.class);
        copy.setMessageOwnerDetails(null);
        copy.setParticipants(null);
        messageHistory.setMessage(copy);
        // Example: a direct message from alice to bob yields two details. Alice's is marked
        // delivered and seen at the send time, while bob's is left unset until a delivered notice
        // arrives.
        chatMessage.getParticipants().forEach(participant -> {
            MessageOwnerDetail messageOwnerDetail = new MessageOwnerDetail();
            ChatOwner chatOwner = new ChatOwner();
            chatOwner.setUsername(participant.getUsername());
            // The chat title is looked up per participant, so each owner can see a different title
            // for the same chat.
            chatOwner.setChatTitle(chatMessage.findTitle(participant.getUsername()));
            messageOwnerDetail.setOwner(chatOwner);
            // The sender counts as having delivered and seen their own message at the moment it
            // was sent.
            if (participant.getUsername().equals(chatMessage.getSender())) {
                messageOwnerDetail.setDelivered(true);
                messageOwnerDetail.setDeliveredTime(chatMessage.getSendTime());
                messageOwnerDetail.setSeen(true);
                messageOwnerDetail.setSeenTime(chatMessage.getSendTime());
            }
            messageHistory.addMessageOwnerDetail(messageOwnerDetail);
            // The same detail object goes into both the history entry and the message, so both
            // record identical per-owner state.
            chatMessage.addMessageOwnerDetail(messageOwnerDetail);
        });
        return messageHistory;
    }

    private List<Participant> findChannelParticipants(ChatMessage chatMessage) {
        // Boolean.TRUE.equals treats a null isGroup as a direct message instead of throwing.
        if (Boolean.TRUE.equals(chatMessage.getIsGroup())) {
            // For group messages the receiver field holds the channel id, not a username.
            final Channel channel = channelService.findByChannelId(chatMessage.getReceiver());
            if (channel == null) {
               // An unknown channel stops receipt here, before any chat or message is written.
               throw new ChannelNotFoundException("Channel not found with id "+chatMessage.getReceiver());
            }
            return channel.getParticipants();
        } else {
            Participant sender = new Participant();
            sender.setUsername(chatMessage.getSender());
            // List.of gives immutable lists; both sides of a direct chat get READ and WRITE.
            sender.setPermissions(List.of(Permission.READ, Permission.WRITE));

            Participant receiver = new Participant();
            receiver.setUsername(chatMessage.getReceiver());
            receiver.setPermissions(List.of(Permission.READ, Permission.WRITE));

            return List.of(sender, receiver);
        }
    }

    private Chat createNewChat(ChatMessage chatMessage) {
        Chat chat = new Chat();
        chat.setChatKey(chatMessage.getChatKey());
        // isGroup is copied as is and may be null here.
        chat.setGroupChat(chatMessage.getIsGroup());
        MessageHistory messageHistory = this.createMessageHistory(chatMessage);
        chat.addMessageHistory(messageHistory);
        chat.setParticipants(chatMessage.getParticipants());
        return chat;
    }

    private boolean chatExists(String chatKey) {
        return chatService.chatExistsByChatKey(chatKey);
    }
}
