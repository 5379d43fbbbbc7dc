/*
 * Persistence for the model Error type, plus conversion of a GeneralMessagingException into one.
 */
package com.solnoza.wschat.service;

import com.solnoza.wschat.exceptions.GeneralMessagingException;

public interface ErrorService extends MongoPersistenceManager<com.solnoza.wschat.model.Error> {

    com.solnoza.wschat.model.Error mapError(GeneralMessagingException error);
}
