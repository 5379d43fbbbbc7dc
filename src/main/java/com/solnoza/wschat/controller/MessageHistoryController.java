/*
 * Serves message history over REST under /message-history, open to any origin. It lists a user's
 * chats, deletes a chat's history for one user, and deletes one message for all participants,
 * delegating each to ChatService and wrapping the result in a Response with status 200.
 */
package com.solnoza.wschat.controller;

import com.solnoza.wschat.model.Response;
import com.solnoza.wschat.service.ChatService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
@CrossOrigin(origins = "*")
@RequestMapping("/message-history")
public class MessageHistoryController {

    private final ChatService chatService;

    @GetMapping(value = "/{username}")
    public ResponseEntity<Response> getMessageHistory(@PathVariable String username){
        return ResponseEntity.ok(Response.builder()
                .status(HttpStatus.OK.value())
                .data(chatService.findChatsByUsername(username))
                .build());
    }

    /**
     * Path order is chatKey then username, but the service takes username first. A request such as
     * /delete/all/bob also matches this mapping with chatKey "all", since it has only two segments
     * after /delete.
     */
    @DeleteMapping(value = {"/delete/{chatKey}/{username}"})
    public ResponseEntity<Response> deleteMessageHistory(@PathVariable String chatKey,@PathVariable String username){
        return ResponseEntity.ok(Response.builder()
                .status(HttpStatus.OK.value())
                .data(chatService.deleteMessageHistoryByUsernameAndChatKey(username,chatKey))
                .build());
    }

    /**
     * Requests with four path segments after /delete/all route here; chatKey and messageId are
     * passed in path order.
     */
    @DeleteMapping(value = "/delete/all/{chatKey}/{messageId}")
    public ResponseEntity<Response> deleteMessageForAll(@PathVariable String chatKey, @PathVariable String messageId){
        return ResponseEntity.ok(Response.builder()
                .status(HttpStatus.OK.value())
                .data(chatService.deleteMessageForAllChatKeyAndMessageId(chatKey,messageId))
                .build());
    }

}
