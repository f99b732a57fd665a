/*
 * An IOException for a request and its response, whose message gives the response's status code
 * and the request's URL.
 */
package com.norsatix.http_client.exception;

import com.norsatix.http_client.Request;
import com.norsatix.http_client.Response;

import java.io.IOException;

public class HTTPException extends IOException {

    public HTTPException(Request request, Response response) {
        super("HTTP status " + response.getStatusCode() + " for URL: " + request.getUrl());
    }
}
