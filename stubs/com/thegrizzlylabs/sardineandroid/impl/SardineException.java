// Stand-in for sardine-android's SardineException (not served): a failed WebDAV request.
package com.thegrizzlylabs.sardineandroid.impl;

import java.io.IOException;

public class SardineException extends IOException {
    private final int statusCode;

    public SardineException(String message, int statusCode) {
        super(message + " (" + statusCode + ")");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
