/*
 * Replacement for Fast Android Networking's error: the HTTP status, 0 when no answer came.
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;

    public ANError(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
