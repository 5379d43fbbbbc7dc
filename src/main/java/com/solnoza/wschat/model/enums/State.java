/*
 * Pairs each of ON and OFF with a matching boolean, exposed through the public value field.
 */
package com.solnoza.wschat.model.enums;

public enum State {

    ON(true),
    OFF(false);

    public final boolean value;

    private State(boolean value){
        this.value= value;
    }
}
