package com.velmevik.main.exceptions;

/**
 * A failed server request; the message is what callers compare and log, the code stays with it.
 */
public class ServerException extends Exception {

    public final int code;

    public ServerException(int code, String message) {
        super(message);
        this.code = code;
    }
}
