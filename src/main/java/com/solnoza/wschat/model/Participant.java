/*
 * Holds one member of a group chat: the member's username and the permissions granted in that
 * chat.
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
public class Participant {
    private String username;
    private List<Permission> permissions;
}
