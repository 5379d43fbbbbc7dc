/*
 * Persistence contract for Message documents that adds nothing to MongoPersistenceManager.
 */
package com.solnoza.wschat.service;

import com.solnoza.wschat.model.messages.Message;

public interface PackageService extends MongoPersistenceManager<Message> {
}
