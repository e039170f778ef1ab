/*
 * Collects log lines in one growing string, each prefixed with epoch milliseconds; reads and
 * appends lock the instance.
 */
package com.velmevik.main.speedtest.core.log;

public class Logger {

    private String log = "";

    public String getLog() {
        synchronized (this) {
            return log;
        }
    }

    public void l(String message) {
        synchronized (this) {
            log += System.currentTimeMillis()
                    + " " + message + "\n";
        }
    }

}
