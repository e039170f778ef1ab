package com.velmevik.main.speedtest.core.ping;

/**
 * A ping loop on its own thread. {@link PingStream} stops the one it holds before each pass and on
 * stop().
 */
public class Pinger extends Thread {

    public void stopASAP() {
        interrupt();
    }
}
