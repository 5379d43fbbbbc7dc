/*
 * Stores a chat user with a full name and channel subscriptions, and answers route lookups and
 * active-only filters over those subscriptions.
 */
package com.solnoza.wschat.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class User extends BaseModel {
    private String username;
    private String userFullName;
    private List<Subscription> subscriptions;

    /**
     * True when one of the subscriptions' channels has this route, active or not.
     */
    public boolean hasSubscription(String route) {
        // Stops at the first matching route; an empty subscription list gives false.
        return subscriptions.stream()
                .anyMatch(subscription -> route.equals(subscription.getChannel().getRoute()));
    }

    /**
     * Stream.toList gives an unmodifiable list in subscription order, with the frozen entries left
     * out.
     */
    public List<Subscription> filterActiveSubscriptions() {
        return subscriptions.stream().filter(Subscription::isActive).toList();
    }
}
