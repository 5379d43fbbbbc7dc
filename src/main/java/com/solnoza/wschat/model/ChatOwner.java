/*
 * Pairs a username with a chat title; Lombok equality compares both fields.
 */
package com.solnoza.wschat.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class ChatOwner {
    private String username;
    private String chatTitle;
}
