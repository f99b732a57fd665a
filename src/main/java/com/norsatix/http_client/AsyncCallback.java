/*
 * Receives an HTTP response, or the request and an IOException when the call fails.
 */
package com.norsatix.http_client;

import java.io.IOException;

public interface AsyncCallback {

    void onError(Request request, IOException e);

    void onResponse(Response response) throws IOException;
}
