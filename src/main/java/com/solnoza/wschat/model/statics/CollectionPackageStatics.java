/*
 * Single constant giving the packages collection name as a string.
 */
package com.solnoza.wschat.model.statics;

public enum CollectionPackageStatics {
    PACKAGES("packages");

    public final String value;

    CollectionPackageStatics(String value) {
        this.value = value;
    }
}
