/*
 * User lookup and subscription maintenance over generic persistence; ChannelServiceImpl uses it to
 * add users' channel subscriptions and freeze them.
 */
package com.solnoza.wschat.service;

import com.solnoza.wschat.model.Subscription;
import com.solnoza.wschat.model.User;

import java.util.List;

public interface UserService extends MongoPersistenceManager<User> {

    List<User> findAll();

    User findByUsername(String username);

    void freezeSubscription(String username, String channelId);

    void pushSubscription(String username, Subscription subscription);
}
