/*
 * Builder-made reply pairing a numeric status with any data payload.
 */
package com.solnoza.wschat.model;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class Response {
    private int status;
    private Object data;
}
