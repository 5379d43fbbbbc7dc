/*
 * One websocket session id; Client matches on it to skip duplicates and to remove sessions.
 */
package com.solnoza.wschat.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Session {
    private String sessionId;

    public Session(String sessionId) {
        this.sessionId = sessionId;
    }
}
