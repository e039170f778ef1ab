package com.velmevik.main.speedtest.core.base;

/**
 * Pure state rules for an individual persistent HTTP(S) connection.
 */
public final class ConnectionStatePolicy {

    public static final int NOT_CONNECTED = 0;
    public static final int HTTP_CONNECTED = 1;
    public static final int HTTPS_CONNECTED = 2;

    private ConnectionStatePolicy() {
    }

    /** Records the connected state only when not yet connected and a connection was made; otherwise unchanged. */
    public static int afterSuccessfulOpen(int currentState,
                                          boolean connectionCreated,
                                          int successfulProtocolState) {
        int next = currentState;
        // A recorded state is never overwritten, so a later open over the other protocol keeps the
        // first state. A failed open leaves NOT_CONNECTED.
        if (currentState == NOT_CONNECTED && connectionCreated) {
            next = successfulProtocolState;
        }
        return next;
    }

    /** Failure and close paths do not mutate the recorded state. */
    public static int afterFailureOrClose(int currentState) {
        // Closing does not reset to NOT_CONNECTED; the state keeps the protocol of the first
        // successful open.
        return currentState;
    }
}
