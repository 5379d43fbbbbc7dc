/*
 * Service contract for loading a user's chats together with their messages.
 */
package com.solnoza.wschat.service;

import com.solnoza.wschat.model.Chat;

import java.util.List;

public interface MessageService {

    List<Chat> findMessagesByUsername(String username);

}
