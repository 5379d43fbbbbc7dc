/*
 * Base for model objects, with an id and a creation time stamped with the local time at
 * construction.
 */
package com.solnoza.wschat.model;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class BaseModel {
    private String id;
    private LocalDateTime createdAt = LocalDateTime.now();
}
