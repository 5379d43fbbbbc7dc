/*
 * Reply of type FETCH_REGISTRY_RESPONSE carrying a list of subscriptions, null until set, on top
 * of the base message fields.
 */
package com.solnoza.wschat.model.messages;

import com.solnoza.wschat.model.Subscription;
import com.solnoza.wschat.model.messages.enums.MessageType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FetchRegistryResponseMessage extends Message {

    private List<Subscription> subscriptions;

    public FetchRegistryResponseMessage() {
        super(MessageType.FETCH_REGISTRY_RESPONSE);
    }

}
