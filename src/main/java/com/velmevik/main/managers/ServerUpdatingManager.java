/*
 * Keeps the account's current streaming server in step with the server last sent for it.
 * getServerUpdatingItem loads both from settings and calls checkServer. checkServer resolves the
 * server against the speed-test config, asks ServerSwitchPolicy what to do, reports a
 * ServerUpdatingItem through the callback and broadcasts a status: 1 while a change is in
 * progress, otherwise 0, or 2 once a timer wait has run. While a change is pending, a timer
 * re-queries the current server through OttIdManager every 20 seconds, and its onDone feeds
 * checkServer again. All of this state sits on the shared instance and is overwritten by each new
 * request.
 */
package com.velmevik.main.managers;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.ServerUpdatingItem;
import com.velmevik.main.dto.SpeedTestItem;
import com.velmevik.main.dto.SpeedTestResItem;
import com.velmevik.main.dto.SpeedTestUrlItem;
import com.velmevik.main.speedtest.SpeedTestManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ServerUpdatingManager {
    private static final String TAG = "ServerUpdatingManager";


    /**
     * Delay and interval in milliseconds: the first re-check runs 20 s after startTimer, then one
     * every 20 s.
     */
    private static final long PERIOD = 20000;


    private static ServerUpdatingManager instance = null;

    ServerUpdatingItem item;

    Timer timer;
    /**
     * When true, a KEEP outcome triggers one more server lookup before the cycle ends.
     */
    boolean repeatFlag;

    ServerUpdatingManagerCallback callback;

    /**
     * Passed to ServerSwitchPolicy.confirm. It is set to 30 per request, set to 3 after a
     * successful send, and decremented on each timer tick.
     */
    int counter;

    /**
     * Server reported for the account, cached in the server_updating_current setting.
     */
    String currentServer;
    /**
     * Server last sent through setServer, cached in the server_updating_sent setting.
     */
    String sentServer;

    /**
     * Set when the timer wait starts; it makes the final KEEP or REPORT broadcast status 2 instead
     * of 0.
     */
    boolean serverChangedFlag;

    //========================================================================

    public static ServerUpdatingManager shared() {
        if (instance == null)
            instance = new ServerUpdatingManager();

        return instance;
    }

    //========================================================================

    public interface ServerUpdatingManagerCallback {
        void done(ServerUpdatingItem item);
        void showWrongDlg(String title, String message);
    }

    //========================================================================

    public void getServerUpdatingItem(boolean repeatFlagLocal, ServerUpdatingManagerCallback callbackLocal) {
        callback = callbackLocal;

        counter = 30;
        repeatFlag = repeatFlagLocal;
        serverChangedFlag = false;

        currentServer = Project.getProject().getDBManager().getSettingsValue("server_updating_current");
        sentServer = Project.getProject().getDBManager().getSettingsValue("server_updating_sent");

        // Cancels any timer from an earlier request, so a new request restarts the wait from
        // scratch.
        stopTimer();
        serverUpdatingSendBroadcast(0);

        checkServer(currentServer);
    }

    private void checkServer(String server) {
        // With no cached server, the server is fetched, and its onDone re-enters checkServer;
        // meanwhile an unknown-server item is reported. repeatFlag is cleared so a later KEEP does
        // not fetch again.
        if (Utils.isEmpty(server)) {
            repeatFlag = false;

            getCurrentServer();

            item = new ServerUpdatingItem(IPTVApplication.getStringUI(R.string.server_unknown),
                    "", "");

            callback.done(item);

            return;
        }

        SpeedTestUrlItem speedTestUrlItem = getServerInfo(server);

        // check speedTestUrlItem
        if (speedTestUrlItem == null) {
            L.log(TAG, "checkServer(): Error! : speedTestUrlItem = null : " +
                            "server = " + server,
                    "ServerUpdating", 4);

            item = new ServerUpdatingItem(IPTVApplication.getStringUI(R.string.server_unknown),
                    "", "");

            callback.done(item);

            return;
        }

        // set values
        String titleLocal = speedTestUrlItem.getTitle();
        currentServer = speedTestUrlItem.getServer();
        String cdnLocal = speedTestUrlItem.getUrl();

        // On the first run, with nothing ever sent, the current server becomes the sent one and is
        // persisted.
        if (Utils.isEmpty(sentServer)) {
            sentServer = currentServer;
            Project.getProject().getDBManager().setSettingsValue("server_updating_sent", sentServer);
        }

        // check for sent flag exists
        String temp = Project.getProject().getDBManager().getSettingsValue("server_updating_sent_flag");
        // The policy sees only whether the flag is non-empty; KEEP resets it to an empty string.
        boolean sentFlagExists = !Utils.isEmpty(temp);

        // The outcomes are handled in order: KEEP, REPORT, SWITCH, and any other action, which
        // waits on the timer.
        ServerSwitchPolicy.Decision decision =
                ServerSwitchPolicy.confirm(currentServer, sentServer, sentFlagExists, counter);
        // KEEP reports the server, broadcasts 0 or 2, stops the timer and clears the sent flag.
        // With repeatFlag set, one more lookup runs with the flag already cleared, so its own KEEP
        // ends the cycle.
        if (decision.getAction() == ServerSwitchPolicy.Action.KEEP) {
            item = new ServerUpdatingItem(titleLocal, currentServer, cdnLocal);
            callback.done(item);

            int status = (!serverChangedFlag) ? 0 : 2;
            serverUpdatingSendBroadcast(status);

            stopTimer();
            Project.getProject().getDBManager().setSettingsValue("server_updating_sent_flag",
                    "");

            // repeat once if requested
            if (!repeatFlag)
                return;

            repeatFlag = false;

            getCurrentServer();

            return;
        }

        // report the current server as the sent one
            if (decision.getAction() == ServerSwitchPolicy.Action.REPORT) {
                item = new ServerUpdatingItem(titleLocal, currentServer, cdnLocal);
                callback.done(item);

                int status = (serverChangedFlag) ? 2 : 0;
                serverUpdatingSendBroadcast(status);

                stopTimer();

                sentServer = currentServer;
                Project.getProject().getDBManager().setSettingsValue("server_updating_sent",
                        sentServer);

                return;
            }

        // The remaining outcomes first show the changing title and broadcast status 1.
        titleLocal = IPTVApplication.getStringUI(R.string.server_changing_);

        item = new ServerUpdatingItem(titleLocal, currentServer, cdnLocal);
        callback.done(item);

        serverUpdatingSendBroadcast(1);

        // SWITCH reports a second item titled Error! and sends the policy's chosen server; a
        // successful send re-enters checkServer.
        if (decision.getAction() == ServerSwitchPolicy.Action.SWITCH) {
            item = new ServerUpdatingItem("Error!", currentServer, cdnLocal);
            callback.done(item);

            sendSelectedServer(decision.getServer());

            return;
        }

        // An existing timer means a wait is already running, and its ticks will re-check.
        if (timer != null)
            return;

        // start timer
        startTimer();

        // On the first start the server is also looked up immediately, not only on the ticks.
        repeatFlag = false;
        serverChangedFlag = true;

        getCurrentServer();
    }

    /**
     * Resolves a server name to its speed-test entry. A match with the config's CDN host yields a
     * CDN entry with hidden false. Otherwise the first listed entry with non-empty server and
     * title whose server equals the name is returned, copied with the config's CDN URL. An empty
     * name, missing config, empty list or no match returns null.
     */
    public static SpeedTestUrlItem getServerInfo(String server) {
        // check server
        if (Utils.isEmpty(server)) {
            L.log(TAG, "getServerInfo(): Error! : server = null",
                    "ServerUpdating", 4);

            return null;
        }

        // get speedTestItem from config
        SpeedTestItem speedTestItem = Project.getProject().getConfigManager().getSpeedTestItem();

        if (speedTestItem == null) {
            L.log(TAG, "getServerInfo(): Error! : speedTestItem = null",
                    "ServerUpdating", 4);

            return null;
        }

        List<SpeedTestUrlItem> serverUrlsList = speedTestItem.getServerUrls();

        // Checked before the CDN comparison, so an empty list makes even the CDN server unknown.
        if (serverUrlsList.isEmpty()) {
            L.log(TAG, "getServerInfo(): Error! : serverUrlsList size = 0",
                    "ServerUpdating", 4);

            return null;
        }

        String cdnLocal = speedTestItem.getCdn();
        if (!Utils.isEmpty(cdnLocal)) {
            if (server.contentEquals(cdnLocal)) {
                return new SpeedTestUrlItem("CDN", cdnLocal, cdnLocal, false);
            }
        }

        // find server url item
        for (SpeedTestUrlItem item : serverUrlsList) {
            if (Utils.isEmpty(item.getServer()) || Utils.isEmpty(item.getTitle()))
                continue;

            if (item.getServer().contentEquals(server)) {
                return new SpeedTestUrlItem(item.getTitle(), item.getServer(), cdnLocal, item.getHidden());
            }
        }

        L.log(TAG, "getServerInfo(): Error! : NO FOUND",
                "ServerUpdating", 4);

        return null;
    }


    /**
     * Looks up the account's current server using the stored ott_id. Only onDone continues, by
     * caching the server and calling checkServer; the other outcomes just log and leave any timer
     * running.
     */
    private void getCurrentServer() {
        new OttIdManager(Utils.getStringPref("ott_id"), new OttIdManager.IOttIdManagerCallback() {
            @Override
            public void onFail(String message) {
                L.log(TAG, "getCurrentServer(): checkOttId(): onFail()",
                        "ServerUpdating", 4);
            }

            @Override
            public void onNotExist(String exp) {
                L.log(TAG, "getCurrentServer(): checkOttId(): onNotExist(): " +
                                "Error! : comment = " + exp,
                        "ServerUpdating", 4);
            }

            @Override
            public void onExpired(String exp) {
                L.log(TAG, "getCurrentServer(): checkOttId(): onExpired(): " +
                                "comment = " + exp,
                        "ServerUpdating", 4);
            }

            @Override
            public void onDone(String exp, String server) {
                L.log(TAG, "getCurrentServer(): checkOttId(): onDone(): " +
                                "counter = " + counter + " : " +
                                "current server = " + server,
                        "ServerUpdating");

                currentServer = server;
                Project.getProject().getDBManager().setSettingsValue("server_updating_current",
                        currentServer);

                checkServer(currentServer);
            }
        }).checkOttId();
    }

    /**
     * Sends the chosen server through SpeedTestManager.setServer. An empty name or an error stops
     * the timer and broadcasts 0. Success sets counter to 3, records the server as sent and
     * re-runs checkServer on the current server.
     */
    private void sendSelectedServer(String server) {
        if (Utils.isEmpty(server)) {
            L.log(TAG, "sendSelectedServer(): Error! : server = null",
                    "ServerUpdating", 4);

            stopTimer();

            serverUpdatingSendBroadcast(0);

            return;
        }

        L.log(TAG, "sendSelectedServer(): setServer() :" +
                        " server = " + server,
                "ServerUpdating", 4);

        Project.getProject().getSpeedTestManager().setServer(Utils.getStringPref("ott_id"), server, new SpeedTestManager.SpeedTestManagerCallback() {
            @Override
            public void onNext(float progress) { }

            @Override
            public void onError(Exception ex) {
                L.log(TAG, "sendSelectedServer(): status = ERROR :" +
                                " Error! : ex = " + ex.getMessage(),
                        "ServerUpdating", 4);

                stopTimer();

                serverUpdatingSendBroadcast(0);
            }

            @Override
            public void onDone(List<SpeedTestResItem> dataList) {
                // status = DONE : -> checkServer()
                L.log(TAG, "sendSelectedServer(): status = DONE : " +
                                "sent server = " + server +
                                " : -> checkServer()",
                        "ServerUpdating");

                counter = 3;

                sentServer = server;
                Project.getProject().getDBManager().setSettingsValue("server_updating_sent",
                        sentServer);

                checkServer(currentServer);
            }
        });
    }

    /**
     * Local broadcast with the action serverUpdatingBroadcast, an int status extra and an empty
     * error extra.
     */
    private static void serverUpdatingSendBroadcast(int status) {
        Intent intent = new Intent("serverUpdatingBroadcast");
        intent.putExtra("status", status);
        intent.putExtra("error", "");
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).sendBroadcast(intent);
    }

    //========================================================================

    public boolean isLoading() {
        // A live timer means a change is still being waited on.
        return (timer != null);
    }

    /**
     * Synchronized with stopTimer, and a start while a timer is already live only logs. Each tick
     * decrements counter and re-queries the server; for example, a request starting at 30 has
     * counter 29 after the 20 s tick and 28 after the 40 s tick.
     */
    public synchronized void startTimer() {
        if (timer != null) {
            L.log(TAG, "startTimer(): timer != null",
                    "ServerUpdating", 4);

            return;
        }

        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                counter--;
                L.log(TAG, "startTimer(): run(): " +
                                "counter = " + counter +
                                " : -> getCurrentServer()",
                        "ServerUpdating");

                getCurrentServer();
            }
        }, PERIOD, PERIOD);
    }

    /**
     * Cancelling and dropping the timer makes isLoading false and lets startTimer create a new
     * one.
     */
    public synchronized void stopTimer() {
        if (timer == null)
            return;

        timer.cancel();
        timer = null;
    }
}
