/*
 * Per-owner state for one message: a deleted flag, plus delivered and seen flags whose timestamps
 * stay null until set.
 */
package com.solnoza.wschat.model;

import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class MessageOwnerDetail {
    private ChatOwner owner;
    private boolean deleted = false;
    private boolean delivered = false;
    private LocalDateTime deliveredTime;
    private boolean seen = false;
    private LocalDateTime seenTime;
}
