package com.makeitapp.miacore.core;

import java.io.InputStream;

/**
 * An answer of the server, as {@link HttpBackgroundThread} hands it on.
 */
public class ResponseObject {

    private final InputStream inputStream;

    public ResponseObject(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * The answer's body; null where there is none.
     */
    public InputStream getInputStream() {
        return inputStream;
    }
}
