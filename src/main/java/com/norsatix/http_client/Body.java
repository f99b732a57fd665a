/*
 * Wraps an HTTP body as one input stream, built either from an OkHttp response stream or from a
 * string encoded into memory. Callers read it as a stream, as bytes or as a decoded string. The
 * byte and string forms read the stream to its end and close it.
 */
package com.norsatix.http_client;

import com.squareup.okhttp.ResponseBody;
import com.norsatix.http_client.headers.ContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class Body {

    private InputStream inputStream;

    /**
     * A missing response body becomes an empty in-memory body, so this method never returns null;
     * otherwise the live response stream is wrapped without being read.
     */
    public static Body from(ResponseBody responseBody) throws IOException {

        if (responseBody == null) {
            return new Body("", Charset.forName("UTF-8"));
        }

        return new Body(responseBody.byteStream());

    }

    public Body(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public Body(String body, Charset encoding) {
        this.inputStream = new ByteArrayInputStream(body.getBytes(encoding));
    }

    public InputStream asInputStream() {
        if (inputStream instanceof ByteArrayInputStream) {
            // sent again from its start, as a 307 or 308 redirect does
            ((ByteArrayInputStream) inputStream).reset();
        }
        return this.inputStream;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. The finally block closes both
     * streams even when a read fails.
     */
    public byte[] asBytes() throws IOException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) > -1) {
                outputStream.write(buffer, 0, len);
            }

        } finally {

            outputStream.flush();
            outputStream.close();
            inputStream.close();
        }

        return outputStream.toByteArray();

    }

    /**
     * The charset comes from the given content type; the bytes are decoded in one piece after the
     * whole body has been read.
     */
    public String asString(ContentType contentType) throws IOException {
        byte[] bodyBytes = asBytes();
        return new String(bodyBytes, contentType.getCharset());
    }

}
