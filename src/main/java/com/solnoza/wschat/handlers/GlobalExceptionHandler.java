/*
 * Turns three GeneralMessagingException subtypes thrown from Spring controllers into error
 * responses: ErrorService maps each one to an Error, which is stored only when the database
 * connection flag is up. The client then gets 400 with the mapped error, or 503 with a generic
 * database-failure error when the flag is down.
 */
package com.solnoza.wschat.handlers;

import com.solnoza.wschat.clients.JsureMongoClient;
import com.solnoza.wschat.exceptions.ChatHistoryException;
import com.solnoza.wschat.exceptions.CreateChannelException;
import com.solnoza.wschat.exceptions.FreezeChannelException;
import com.solnoza.wschat.exceptions.enums.ExceptionType;
import com.solnoza.wschat.model.Error;
import com.solnoza.wschat.model.Response;
import com.solnoza.wschat.service.ErrorService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@RequiredArgsConstructor
@ControllerAdvice
public class GlobalExceptionHandler {

    private final ErrorService errorService;

    /**
     * Each handler only maps and delegates to one shared response path; exception types not listed
     * are not handled by this class.
     */
    @ExceptionHandler(CreateChannelException.class)
    public ResponseEntity<Response> handleException(CreateChannelException ex) {
        Error error = errorService.mapError(ex);
        return saveAndBuildResponse(error);
    }

    @ExceptionHandler(FreezeChannelException.class)
    public ResponseEntity<Response> handleException(FreezeChannelException ex) {
        Error error = errorService.mapError(ex);
        return saveAndBuildResponse(error);
    }

    @ExceptionHandler(ChatHistoryException.class)
    public ResponseEntity<Response> handleException(ChatHistoryException ex) {
        Error error = errorService.mapError(ex);
        return saveAndBuildResponse(error);
    }

    private ResponseEntity<Response> saveAndBuildResponse(Error error) {
        // Checks the static connection flag first, so no save is tried while the database is known
        // to be down.
        if (JsureMongoClient.getConnectionState()) {
            errorService.save(error);
            // Cleared after saving, so the stored record keeps the request payload but the
            // response body does not echo it.
            error.setRequestPayload(null);
            return ResponseEntity.badRequest()
                    .body(Response.builder()
                            .data(error)
                            .status(HttpStatus.BAD_REQUEST.value())
                            .build());
        } else {
            // The error is not saved on this path; its mapped message, code and type are
            // overwritten in place with the database-failure details.
            connectionFailedError(error);
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Response.builder()
                            .data(error)
                            .status(HttpStatus.SERVICE_UNAVAILABLE.value())
                            .build());
        }
    }

    private static void connectionFailedError(Error error) {
        error.setMessage("database connection failed");
        error.setCode(HttpStatus.SERVICE_UNAVAILABLE.value());
        error.setErrorType(ExceptionType.MONGO_DB_CONNECTION_ERROR);
        error.setRequestPayload(null);
    }
}
