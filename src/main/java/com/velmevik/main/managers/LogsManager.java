/*
 * Keeps application log rows in a local Logs table, uploads them in batches, and separately sends
 * single messages to a syslog server over UDP. saveLog queues escaped rows in memory, and a lazily
 * started thread writes them with one multi-row INSERT. A thread started by start() wakes every
 * ten minutes and reads up to 1000 rows as JSON lines; it uploads the logs file and, on success,
 * deletes what was read and repeats. The syslog side keeps its identity and sender in static
 * fields, filled by createSysLog and read by each send queued on a small fixed thread pool.
 */
package com.velmevik.main.managers;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.Settings;
import android.util.Log;

import com.velmevik.IPTVApplication;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.LogItem;
import com.velmevik.main.server.base.ServerBase;
import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.cloudbees.syslog.SDElement;
import com.cloudbees.syslog.SDParam;
import com.cloudbees.syslog.Severity;
import com.cloudbees.syslog.SyslogMessage;
import com.cloudbees.syslog.sender.UdpSyslogMessageSender;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class LogsManager {
    /**
     * Guards logsList between saveLog and the writer thread; the writer holds it only while
     * building the SQL, not while running it.
     */
    final Object mutex = new Object();
    public static final String N = "LogManager";

    /**
     * Set while an upload chain runs so the ten-minute loop does not start a second one; cleared
     * when the table yields no rows, or the upload fails or throws.
     */
    boolean isSendingLog;
    Thread saveLogsThread;
    List<String> logsList;

    /**
     * Must run before saveLog keeps anything, since it creates logsList; each call starts another
     * send thread.
     */
    public void start() {
        isSendingLog = false;
        saveLogsThread = null;
        logsList = new ArrayList<>();

        Thread sendLogsThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Skips a round while an earlier upload chain is still running; the
                        // ten-minute wait happens either way.
                        if (!isSendingLog) {
                            // Gives the config manager one short grace period; the send goes ahead
                            // afterwards even if it is still null.
                            if (Project.getProject().getConfigManager() == null) {
                                Thread.sleep(1250);
                            }
                            sendLogsToServer();
                        }
                        Thread.sleep(1000L * 60L * 10L); // 10 minutes
                    }
                } catch (Exception ex) {
                    // The catch sits outside the loop, so any exception, including an interrupt
                    // during sleep, ends periodic sending for good.
                    L.log(N, "start(): Error! : ex = " + ex.getMessage(), "Logs", 4);
                }
            }
        };
        sendLogsThread.start();
    }

    /**
     * Stores one row as two SQL-quoted literals, e.g. time 10:00 and text it's become '10:00',
     * 'it''s', ready to drop into a VALUES tuple.
     */
    public synchronized void saveLog(String time, String text) {
        // Rows before start() are not kept.
        if (logsList == null) {
            return;
        }
        synchronized (mutex) {
            logsList.add(DatabaseUtils.sqlEscapeString(time) + ", " + DatabaseUtils.sqlEscapeString(text));
        }
        // saveLogsThread is assigned inside getSaveLogsThread and is not reset here, so only the
        // first row after start() launches the writer; if the writer dies, rows keep queueing
        // unwritten.
        if (saveLogsThread == null) {
            getSaveLogsThread().start();
        }
    }

    private Thread getSaveLogsThread() {
        saveLogsThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // find tells whether this pass had rows; the thread sleeps three seconds
                        // only after an empty pass, so a steady stream is written without pauses.
                        boolean find = false;
                        String sql = null;
                        // The insert runs outside the lock: a caller logging inside a database
                        // transaction holds the connection this insert waits for.
                        synchronized (mutex) {
                            if (!logsList.isEmpty()) {
                                find = true;
                                StringBuilder sb = new StringBuilder();
                                sb.append("INSERT INTO Logs (time, text) VALUES ");
                                for (String s : logsList) {
                                    // Each row becomes a tuple followed by a comma and newline,
                                    // e.g. two rows give INSERT INTO Logs (time, text) VALUES
                                    // (a),\n(b),\n before Utils.getValidSBString finishes the
                                    // statement.
                                    sb.append("(").append(s).append("),\n");
                                }
                                sql = Utils.getValidSBString(sb, 2, ";");
                                // Clearing under the lock means rows added after this point land
                                // in the next batch instead of being lost.
                                logsList.clear();
                            }
                        }
                        if (sql != null) Project.getProject().getDatabase().executeSQL(sql);
                        if (!find) {
                            Thread.sleep(1000L * 3L);
                        }
                    }
                } catch (Exception ignored) {

                }
            }
        };
        return saveLogsThread;
    }

    /**
     * Reads one batch of at most 1000 rows in time order, remembering the pk of the last row read;
     * that pk bounds the delete after a successful upload.
     */
    private void sendLogsToServer() {
        final String header = LOGS_HEADER;
        int pk = 0;
        int counter = 0;
        List<LogItem> list = new ArrayList<>();

        String sql = "SELECT l.pk _id, l.id, l.time, l.text FROM Logs l ORDER BY l.time ASC";
        Cursor cursor = Project.getProject().getDatabase().getCursor(sql);
        if (cursor != null && cursor.getCount() != 0) {
            // Pre-increment reads rows 1 through 1000 and stops, or breaks earlier when the cursor
            // runs out; e.g. 2500 rows go out as 1000, 1000 and 500 across three rounds of this
            // method.
            while (++counter <= 1000) {
                pk = cursor.getInt(0);
                LogItem item = new LogItem(pk, cursor.getInt(1),
                        emptyIfNull(cursor.getString(2)), emptyIfNull(cursor.getString(3)));
                list.add(item);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
            cursor.close();

            if (!list.isEmpty()) {
                StringBuilder sbMessage = new StringBuilder();
                for (LogItem item : list) {
                    // LOGS_HEADER leaves the message string open, and this closes it with "\"},".
                    // The message goes in as a JSON string body, its quotes, backslashes and line
                    // breaks escaped.
                    String message = JSONObject.quote(item.getTime() + " | " + item.getText());
                    // For time t and text say "hi", quote yields "t | say \"hi\"", the substring
                    // drops the outer quotes, and the line ends as "message": "t | say \"hi\""},
                    // so each row is one JSON object followed by a comma.
                    String s = header + message.substring(1, message.length() - 1) + "\"},";
                    sbMessage.append(s).append("\n");
                }
                // The formatted batch goes to Utils.saveToLogs; the upload that follows sends
                // whatever file Utils.getLogsFileAPI returns.
                Utils.saveToLogs(sbMessage.toString());

                sendLogsToServer(pk);
            } else {
                isSendingLog = false;
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            isSendingLog = false;
        }
    }

    /**
     * On success, deletes every row with pk up to the given one and calls sendLogsToServer()
     * again, so the chain runs until the table yields no rows.
     */
    private void sendLogsToServer(final int pk) {
        try {
            File logsFile = Utils.getLogsFileAPI();
            if (logsFile == null) {
                return;
            }
            // A missing or empty file, or an empty URL, returns without setting isSendingLog, so
            // the next ten-minute round tries again.
            if (logsFile.length() == 0) {
                return;
            }
            String url = Project.getProject().getConfigManager().getUrlByDefaultDomain("http://api.media-host.example/api/android/upload_log", "Logs");
            if (Utils.isEmpty(url)) {
                return;
            }

            // Set just before the upload so the periodic loop skips rounds until result() reports
            // back.
            isSendingLog = true;
            Project.getProject().getServerManager().uploadLogsFile(url, logsFile, new ServerBase.MRunnable() {
                @Override
                public void run() {
                }

                @Override
                public void result(Exception ex) {
                    if (ex == null) {
                        Project.getProject().getDatabase().executeSQL("DELETE FROM Logs WHERE pk<=" + pk);
                        sendLogsToServer();
                    } else {
                        isSendingLog = false;
                    }
                }
            });
        } catch (Exception ex) {
            isSendingLog = false;
        }
    }

    /**
     * Maps whatever Utils.isEmpty treats as empty to "", so LogItem always receives a string.
     */
    private String emptyIfNull(String text) {
        return (Utils.isEmpty(text) ? "" : text);
    }

    /**
     * Prefix of one JSON log object, cut off inside the open message string; sendLogsToServer
     * appends the escaped body and closes it.
     */
    public static final String LOGS_HEADER = "{\"header\":{\"logLevel\":\"INFO\",\"applicationId\": \"\",\"processName\": \"\",\"tag\": \"MyLogs\",\"timestamp\": {}},\"message\": \"";

    // Syslog

    private static String syslogHost;
    private static String ottIdStr;
    private static String androidId;
    private static String appVersion;
    /**
     * Syslog state is static and shared by every LogsManager; sendLog reads it when each task
     * runs, so messages carry identity only after createSysLog has run.
     */
    private static String sessionId = "";

    /**
     * Stays null until createSysLog finds a non-empty host; a send that runs while it is null
     * throws inside the task and is only reported with Log.e.
     */
    private static UdpSyslogMessageSender messageSender = null;

    private String getSyslogHost() {
        String prod = "syslog.api.media-host.example";
        return Project.getProject().getConfigManager().getUrlByDefaultDomain(prod, "SysLogs");
    }

    /**
     * Captures device and app identity and a fresh session id, then builds the UDP sender for port
     * 514 in RFC 5424 format; with an empty host it stops after the identity fields and leaves any
     * existing sender as it was.
     */
    public void createSysLog(String tag) {
        ottIdStr = Utils.getStringPref("ott_id");
        appVersion = Project.getProject().getDBManager().getSettingsValue("app_version");
        androidId = Settings.Secure.getString(IPTVApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        sessionId = Utils.generateUniqueName();

        syslogHost = getSyslogHost();
        if (Utils.isEmpty(syslogHost)) {
            return;
        }
        messageSender = new UdpSyslogMessageSender();
        messageSender.setDefaultAppName("AnyPlayer 2");
        LogEnvelopeIdentityPolicy.EnvelopeIdentity identity = LogEnvelopeIdentityPolicy.envelope(ottIdStr, androidId);
        messageSender.setDefaultMessageHostname(identity.getHostname());
        messageSender.setDefaultFacility(Facility.USER);
        messageSender.setDefaultSeverity(Severity.INFORMATIONAL);
        messageSender.setSyslogServerHostname(syslogHost);
        messageSender.setSyslogServerPort(514);
        messageSender.setMessageFormat(MessageFormat.RFC_5424);
    }

    /**
     * Stores the new host even when it is empty, but only pushes a non-empty host into an existing
     * sender.
     */
    public void updateSyslogHost() {
        syslogHost = getSyslogHost();
        if (Utils.isEmpty(syslogHost)) {
            return;
        }
        if (messageSender == null) {
            return;
        }
        messageSender.setSyslogServerHostname(syslogHost);
    }

    /**
     * Each message reads ottIdStr afresh, while the sender's default hostname is rebuilt only
     * here, and only for a non-empty id with an existing sender.
     */
    public void updateSyslogOttId() {
        ottIdStr = Utils.getStringPref("ott_id");
        if (Utils.isEmpty(ottIdStr)) {
            return;
        }
        if (messageSender == null) {
            return;
        }
        LogEnvelopeIdentityPolicy.EnvelopeIdentity identity = LogEnvelopeIdentityPolicy.envelope(ottIdStr, androidId);
        messageSender.setDefaultMessageHostname(identity.getHostname());
    }

    /**
     * Fixed pool whose workers share one bounded queue; a task runs on whichever worker takes it
     * first.
     */
    public static class ThreadPool {
        private final List<PoolThreadRunnable> runnables = new ArrayList<>();
        private boolean isStopped = false;
        private BlockingQueue taskQueue = null;

        public ThreadPool(int noOfThreads, int maxNoOfTasks) {
            taskQueue = new ArrayBlockingQueue(maxNoOfTasks);
            for (int i = 0; i < noOfThreads; i++) {
                PoolThreadRunnable poolThreadRunnable = new PoolThreadRunnable(taskQueue);
                runnables.add(poolThreadRunnable);
            }
            for (PoolThreadRunnable runnable : runnables) {
                new Thread(runnable).start();
            }
        }

        /**
         * offer does not block: when the queue already holds maxNoOfTasks waiting tasks, this task
         * is not queued and no exception is raised.
         */
        public synchronized void execute(Runnable task) throws Exception {
            if (this.isStopped) {
                throw new IllegalStateException("ThreadPool is stopped");
            }

            this.taskQueue.offer(task);
        }

        /**
         * Interrupting wakes a worker blocked in take so it sees the flag and exits; tasks still
         * queued are not run.
         */
        public synchronized void stop() {
            this.isStopped = true;
            for (PoolThreadRunnable runnable : runnables) {
                runnable.doStop();
            }
        }

        /**
         * Returns once the queue is empty, meaning every task was taken by a worker, not that each
         * has finished running.
         */
        public synchronized void waitUntilAllTasksFinished() {
            while (this.taskQueue.size() > 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static class PoolThreadRunnable implements Runnable {
        private Thread thread = null;
        private BlockingQueue taskQueue = null;
        private boolean isStopped = false;

        public PoolThreadRunnable(BlockingQueue queue) {
            taskQueue = queue;
        }

        /**
         * Exceptions from take or from the task are swallowed, so the worker keeps looping until
         * doStop sets the flag.
         */
        public void run() {
            this.thread = Thread.currentThread();
            while (!isStopped()) {
                try {
                    Runnable runnable = (Runnable) taskQueue.take();
                    runnable.run();
                } catch (Exception e) {
                    // keep pool thread alive
                }
            }
        }

        public synchronized void doStop() {
            isStopped = true;
            this.thread.interrupt();
        }

        public synchronized boolean isStopped() {
            return isStopped;
        }
    }

    /**
     * Created at class load with 3 workers and room for 10 waiting tasks; it serves every syslog
     * send.
     */
    public final static ThreadPool threadPool = new ThreadPool(3, 10);

    /**
     * The message is built on a pool thread, so callers never wait on the network.
     */
    private static void sendLog(final String from, final String tag, final String text, final Severity severity) {
        try {
            threadPool.execute(() -> {
                try {
                    LogEnvelopeIdentityPolicy.EnvelopeIdentity identity = LogEnvelopeIdentityPolicy.envelope(ottIdStr, androidId);
                    SyslogMessage syslogMessage = new SyslogMessage()
                            .withAppName(messageSender.getDefaultAppName())
                            .withFacility(Facility.USER)
                            .withHostname(identity.getHostname())
                            .withSeverity(severity)
                            .withMsg(LogEnvelopeIdentityPolicy.messageText(ottIdStr, text))
                            .withSDElement(new SDElement(
                                    "session@" + sessionId,
                                    new SDParam("ott_id", identity.getOttId()),
                                    new SDParam("device_id", androidId),
                                    new SDParam("app_ver", appVersion),
                                    new SDParam("process", from),
                                    new SDParam("tag", tag)
                            ));
                    messageSender.sendMessage(syslogMessage);
                } catch (Exception ex) {
                    Log.e(N, "sendLog(): Error! : ex = " + ex.getMessage());
                }
            });
        } catch (Exception ex2) {
            Log.e(N, "sendLog(): Error! : ex2 = " + ex2.getMessage());
        }
    }

    public static void i(final String from, final String tag, final String text) {
        sendLog(from, tag, text, Severity.INFORMATIONAL);
    }

    public static void w(final String from, final String tag, final String text) {
        sendLog(from, tag, text, Severity.WARNING);
    }

    /**
     * v maps to NOTICE, the level between INFORMATIONAL and WARNING.
     */
    public static void v(final String from, final String tag, final String text) {
        sendLog(from, tag, text, Severity.NOTICE);
    }

    public static void d(final String from, final String tag, final String text) {
        sendLog(from, tag, text, Severity.DEBUG);
    }

    public static void e(final String from, final String tag, final String text) {
        sendLog(from, tag, text, Severity.ERROR);
    }
}
