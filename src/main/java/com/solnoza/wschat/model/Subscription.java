/*
 * Links a user to one channel and records the permissions granted there. The active flag starts
 * true, so a new subscription counts until its channel is frozen.
 */
package com.solnoza.wschat.model;

import com.solnoza.wschat.model.enums.Permission;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class Subscription {
    private String subscriptionId;
    private Channel channel;
    private List<Permission> permissions;
    /**
     * False once the channel is frozen (UserServiceImpl.freezeSubscription).
     */
    private boolean active = true;
}
