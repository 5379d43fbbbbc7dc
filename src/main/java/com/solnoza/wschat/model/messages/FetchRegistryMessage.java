/*
 * Request of type FETCH_REGISTRY that adds no fields to the base message.
 */
package com.solnoza.wschat.model.messages;

import com.solnoza.wschat.model.messages.enums.MessageType;

public class FetchRegistryMessage extends Message {

    public FetchRegistryMessage() {
        super(MessageType.FETCH_REGISTRY);
    }

}
