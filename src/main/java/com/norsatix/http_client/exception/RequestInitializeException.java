/*
 * Checked exception that wraps a cause; its message is the cause's toString.
 */
package com.norsatix.http_client.exception;

public class RequestInitializeException extends Exception {

    public RequestInitializeException(Exception cause) {
        super(cause);
    }
}
