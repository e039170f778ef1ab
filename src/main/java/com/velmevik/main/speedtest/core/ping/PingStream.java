/*
 * Runs one background thread per instance that first measures download speed from a server, then
 * repeatedly pings a host, reporting through the abstract callbacks. The thread starts from the
 * constructor, downloads a randomized path for up to a six-second window, reports progress and a
 * speed in Mbit/s, then counts down remainingPings until zero or until onPong declines. stop() may
 * come from any thread: it raises stopASAP and closes the published connection under
 * connectionLock, so a blocked read ends and the thread returns at its next stop check. Network
 * access goes through a PingTransport, by default PingTransport.REAL.
 */
package com.velmevik.main.speedtest.core.ping;

import android.content.Context;
import android.util.Log;

import com.velmevik.main.speedtest.core.base.Utils;
import com.velmevik.main.speedtest.core.log.Logger;

import java.io.InputStream;
import java.util.Random;

public abstract class PingStream {

    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Download duration cap; reading stops once this much time has passed, and a failed download
     * divides its bytes by this full window.
     */
    private static final long DOWNLOAD_WINDOW_MS = 6 * 1000;
    /**
     * Number of failed downloads allowed before the thread gives up with onError.
     */
    private static final int DOWNLOAD_ATTEMPTS = 2;

    Context context;
    private String host;
    private String server;
    private String path;
    private int connectTimeout;
    private int soTimeout;
    private int recvBuffer;
    private int sendBuffer;
    private Logger log;
    /**
     * Overwritten by the constructor; the ping phase decrements it per accepted pong and the loop
     * exits once it is zero or below.
     */
    private int remainingPings = 10;
    private final PingTransport transport;
    /**
     * Guards handing currentConnection between the worker thread and stop(), so a connection
     * opened during a stop is always closed by one side or the other.
     */
    private final Object connectionLock = new Object();

    private volatile PingTransport.Stream currentConnection = null;

    private String errorHandlingMode = "attempt-restart";

    Thread thread;
    public volatile Pinger pinger;

    /**
     * Volatile because stop() writes it from another thread while the worker polls it between
     * blocking calls.
     */
    private volatile boolean stopASAP = false;
    /**
     * Selects the phase: false downloads, true pings. It is set after a download finishes or
     * finally fails.
     */
    private boolean downloadTested = false;
    /**
     * Counts failed downloads only; successes do not reset it.
     */
    private int downloadAttempts = 0;

    public PingStream(Context context, String host, String server, String path, int pings, String errorHandlingMode, int connectTimeout, int soTimeout, int recvBuffer, int sendBuffer, Logger log) {
        this(context, host, server, path, pings, errorHandlingMode, connectTimeout, soTimeout, recvBuffer, sendBuffer, log, PingTransport.REAL);
    }

    public PingStream(Context context, String host, String server, String path, int pings, String errorHandlingMode, int connectTimeout, int soTimeout, int recvBuffer, int sendBuffer, Logger log, PingTransport transport) {
        this.transport = transport;
        this.context = context;
        this.host = host;
        this.server = server;
        this.path = path;
        // A count below one becomes a single ping.
        this.remainingPings = PingStreamPolicy.initialPingCount(pings);
        this.errorHandlingMode = errorHandlingMode;
        this.connectTimeout = connectTimeout;
        this.soTimeout = soTimeout;
        this.recvBuffer = recvBuffer;
        this.sendBuffer = sendBuffer;
        this.log = log;
        this.downloadTested = false;

        // The worker thread starts here, so callbacks may arrive on that thread as soon as
        // construction reaches this point.
        init();
    }

    /**
     * Returning false ends the ping phase with onDone, as does reaching the configured count.
     */
    public abstract boolean onPong(String server, long time);

    public abstract void onError(String server, String error);

    public abstract void onDownloadSpeed(String server, float speed);

    public abstract void onDownloadPercent(String server, float percent);

    public abstract void onDone(String server);

    /**
     * Builds 18 characters from a 36-letter alphabet, giving each download request a different
     * query string.
     */
    protected String getSaltString() {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        while (salt.length() < 18) { // length of the random string.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();

    }

    private void init() {
        thread = new Thread() {
            public void run() {
                boolean error = false;
                while (!stopASAP) {
                    // Each pass drops any leftover connection and stops the pinger before the next
                    // attempt.
                    closeCurrentConnection();
                    if (pinger != null) {
                        pinger.stopASAP();
                    }
                    if (remainingPings <= 0) {
                        return;
                    }
                    try {
                        if (downloadTested) {
                            long t = transport.ping(host);
                            if (stopASAP) {
                                return;
                            }
                            Thread.sleep(10);
                            // A successful pong clears the error flag, so only two consecutive
                            // failures end the ping phase.
                            error = false;
                            // Example: with 1 ping remaining the decision is remaining 0 and done,
                            // so onDone fires after this pong.
                            PingStreamPolicy.PingDecision pingDecision = PingStreamPolicy.afterPong(remainingPings);
                            remainingPings = pingDecision.remaining;
                            if (!onPong(server, t) || pingDecision.done) {
                                onDone(server);
                                return;
                            }
                            Utils.sleep(10);
                        } else {
                            long timeStart = System.currentTimeMillis();
                            long readed = 0;
                            try {
                                Log.d("TEST_DOWNLOAD", "START: " + server + ", soTimeout: " + soTimeout);
                                PingTransport.Stream downloadConnection = transport.open(server, connectTimeout, soTimeout, recvBuffer, sendBuffer);
                                // Returns false when stop() already ran; the connection is then
                                // closed there and the thread exits quietly.
                                if (!publishConnection(downloadConnection)) {
                                    return;
                                }
                                String p = path + "?param=" + getSaltString();
                                downloadConnection.get(p);
                                InputStream in = downloadConnection.inputStream();
                                byte buf[] = new byte[BUFFER_SIZE];
                                int read = 0;
                                float prev = 0;
                                long max_time = DOWNLOAD_WINDOW_MS;
                                // Reads until end of stream or until the window elapses, whichever
                                // comes first; a slow server is cut off at six seconds rather than
                                // read to the end.
                                while (true) {
                                    read = in.read(buf);
                                    if (stopASAP) {
                                        return;
                                    }
                                    if (read < 0) {
                                        break;
                                    }
                                    readed += read;
                                    long current_time = System.currentTimeMillis() - timeStart;
                                    if (current_time >= max_time) {
                                        onDownloadPercent(server, 1);
                                        break;
                                    } else {
                                        float percent = (float) current_time / max_time;
                                        // Progress is reported only when it has grown by more than
                                        // 0.1 since the last report, so at most about ten updates
                                        // precede the final 1.
                                        if ((percent - prev) > 0.1f) {
                                            prev = percent;
                                            onDownloadPercent(server, percent);
                                        }
                                    }
                                }
                                Log.d("TEST_DOWNLOAD", "done: " + server + ", lenght: " + readed + ", time: " + (System.currentTimeMillis() - timeStart));
                                // Set before the stop check so that any later loop pass goes to
                                // the ping phase.
                                downloadTested = true;
                                if (stopASAP) {
                                    return;
                                }
                                long allTime = System.currentTimeMillis() - timeStart;
                                float time = allTime / 1000f;
                                // Bytes are turned into mebibits, e.g. 3 MiB read in 6 s gives 24
                                // / 6 = 4 Mbit/s.
                                float mbits = (readed / (1024f * 1024f)) * 8f;
                                float speed = mbits / time;
                                Log.d("TEST_DOWNLOAD", "END: " + server + ", download time: " + time + ", loaded: " + readed + ", speed: " + speed + ", mbits: " + mbits);
                                // Closing and unpublishing before the callback keeps the next loop
                                // pass from closing it again.
                                closeConnection(downloadConnection);
                                onDownloadSpeed(server, speed);
                            } catch (Exception e) {
                                try {
                                    closeCurrentConnection();
                                } catch (Exception ee) {
                                }
                                try {
                                    if (stopASAP) {
                                        return;
                                    }
                                    // A failed download is rated over the whole window, so partial
                                    // data gives a lower bound on speed.
                                    long allTime = DOWNLOAD_WINDOW_MS;
                                    float time = allTime / 1000f;
                                    float mbits = (readed / (1024f * 1024f)) * 8f;
                                    float speed = mbits / time;
                                    Log.d("TEST_DOWNLOAD", "FAILED: " + server + ", download time: " + time + ", loaded: " + readed + ", speed: " + speed + ", mbits: " + mbits);
                                    downloadAttempts++;
                                    // With a limit of 2, the first failure waits 200 ms and
                                    // downloads again from zero bytes; the second reports the
                                    // partial speed, then the error, and ends the thread.
                                    if (PingStreamPolicy.shouldRetryDownload(downloadAttempts, DOWNLOAD_ATTEMPTS)) {
                                        Log.d("TEST_DOWNLOAD", "retry: " + server + ", attempt " + downloadAttempts);
                                        Utils.sleep(200);
                                        continue;
                                    }
                                    downloadTested = true;
                                    onDownloadSpeed(server, speed);
                                    onError(server, e.toString());
                                    return;
                                } catch (Exception ee) {
                                    // handled by the shared error path below
                                    throw ee;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception caused by stop() closing the connection is not reported.
                        if (stopASAP) {
                            return;
                        }
                        Log.e("TEST_DOWNLOAD", "error: " + e.getLocalizedMessage());
                        try {
                            closeCurrentConnection();
                        } catch (Exception ee) {
                        }
                        // In must-restart mode failures never end the thread; it retries every 100
                        // ms until stopped or done.
                        if (errorHandlingMode.equals("must-restart")) {
                            Utils.sleep(100);
                            continue;
                        }
                        // Otherwise one failure is tolerated with a short pause, and a second in a
                        // row reports onError and ends the thread.
                        if (!error) {
                            error = true;
                            Utils.sleep(10);
                        } else {
                            onError(server, e.toString());
                            return;
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * The stop check and the publish share the lock with closeCurrentConnection, so stop() either
     * sees this connection or this call sees the stop flag.
     */
    private boolean publishConnection(PingTransport.Stream connection) {
        synchronized (connectionLock) {
            if (!stopASAP) {
                currentConnection = connection;
                return true;
            }
        }
        try {
            connection.close();
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Clears the shared slot only if it still holds this connection, then always closes the given
     * one.
     */
    private void closeConnection(PingTransport.Stream connection) {
        synchronized (connectionLock) {
            if (currentConnection == connection) {
                currentConnection = null;
            }
        }
        try {
            connection.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Takes and clears the slot under the lock but closes outside it, so a slow close does not
     * block the other thread; close failures are ignored.
     */
    private void closeCurrentConnection() {
        PingTransport.Stream connection;
        synchronized (connectionLock) {
            connection = currentConnection;
            currentConnection = null;
        }
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets the flag before closing, so a connection published afterwards is refused by
     * publishConnection.
     */
    public void stop() {
        stopASAP = true;
        Pinger currentPinger = pinger;
        if (currentPinger != null) {
            currentPinger.stopASAP();
        }
        closeCurrentConnection();
    }

    private void log(String text) {
        if (log != null) {
            log.l(text);
        }
    }
}
