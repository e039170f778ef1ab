/*
 * Sends every network request through a single ConnectorBase, an OKHTTPConnector created in the
 * constructor, and defines the callback interfaces those requests report through. It also keeps a
 * download queue: downloadImage adds or moves QueryItems under mutex and notifies, while the
 * worker started by start or startDownloadThread waits on mutex, takes the head item and passes it
 * to downloadFile. downloadFile and headRequest run on new threads and report errors on the main
 * looper through RunnableHelper. Queued items are processed only after start has been called.
 */
package com.velmevik.main.server.base;

import android.content.Context;
import android.os.Handler;

import com.velmevik.IPTVApplication;
import com.velmevik.main.L;
import com.velmevik.main.server.components.OKHTTPConnector;
import com.velmevik.main.server.components.base.ConnectorBase;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

public class ServerBase {
    public static final String LOG_TAG = "ServerBase";

    public interface ResultDone  {
        void done(Context context, InputStream inputStream, Exception exception);
    }

    public interface ResultStringDone {
        void done(Context context, InputStream inputStream, String lastModified, Exception exception);
    }

    public interface ResultJSONDone {
        void done(Context context, int result_code, JSONObject response, Exception exception);
    }

    public interface ResultStrDone {
        void done(Context context, String response, Exception exception);
    }

    /**
     * One pending download; the pair of URL and path decides whether a new request duplicates an
     * item already queued.
     */
    class QueryItem {
        String m_url;
        String m_path;
        ResultJSONDone m_result;

        QueryItem(String url, String path, ResultJSONDone result) {
            m_url = url;
            m_path = path;
            m_result = result;
        }
    }

    ConnectorBase connectorBase;

    public ServerBase() {
        connectorBase = new OKHTTPConnector();
    }

    /**
     * Pending downloads with the next one at index 0; it is read and changed only while holding
     * mutex.
     */
    Vector<QueryItem> m_query = new Vector<>();

    /**
     * Each call starts another worker thread, and all workers take items from the same m_query.
     */
    public void start() {
        startDownloadThread();
    }
    /**
     * Serves as both the lock and the wait/notify condition for m_query.
     */
    final Object mutex = new Object();


    protected void run(Context context, String url, Boolean sentResultInMainThread, final ResultDone result) throws Exception {
        connectorBase.connect(context, url, sentResultInMainThread, result);
    }

    protected void run2(Context context, String url, Boolean sentResultInMainThread, final ResultStringDone result) throws Exception {
        connectorBase.connect3(context, url, sentResultInMainThread, result);
    }

    protected void runRequestTime(Context context, String url, ResultStrDone result) {
        connectorBase.connectTime(context, url, result);
    }

    protected void connectSettingsRun(String url, JSONObject params, String requestMethod, ResultJSONDone result) throws Exception {
        connectorBase.connectSettings(url, params, requestMethod, result);
    }

    protected void runJson(Context context, String url, ResultJSONDone result) throws Exception {
        // Makes the same connect2 call as downloadFileRun but with an empty path argument.
        connectorBase.connect2(context, url, "", result);
    }

    protected void runJson(Context context, String url, JSONObject params, ResultJSONDone result) throws Exception {
        connectorBase.connect2(context, url, "", params,  result);
    }

    protected void runJson(Context context, String url, JSONObject params, int time_ms, ResultJSONDone result) throws Exception {
        connectorBase.connect2(context, url, "", params, time_ms,  result);
    }

    protected void runJsonConfig(Context context, String url, String configString, ResultJSONDone result) throws Exception {
        connectorBase.connectConfig(context, url, configString, result);
    }

    protected void runPUTRequestJson(Context context, String url, JSONObject params, ResultStrDone result) throws Exception {
        connectorBase.connectPUT(context, url, params, result);
    }

    public void downloadFile(String urlStr, ResultJSONDone result) {
        downloadFile(urlStr, "", result);
    }

    public void downloadFileRun(String urlStr, String path, ResultJSONDone result) throws Exception {
        connectorBase.connect2(IPTVApplication.getAppContext(), urlStr, path, result);
    }

    /**
     * Starts a new thread on every call. Exceptions thrown by the connector are caught and
     * delivered to the callback on the main thread with code 0 and a null response.
     */
    public void downloadFile(final String urlStr, final String path, final ResultJSONDone result) {
        Thread thread = new Thread(new RunnableHelper(IPTVApplication.getAppContext(), result) {
            @Override
            public void run() {
                try {
                    // Only URLs containing ".apk" are logged, under the "Update" tag.
                    if (urlStr.contains(".apk")) {
                        L.log(LOG_TAG, "downloadFile(): url = " + urlStr, "Update");
                    }
                    downloadFileRun(urlStr, path, result);
                }
                catch (Exception ex) {
                    L.log(LOG_TAG, "downloadFile(): Error! : ex = " + ex.getMessage() + " : url = " + urlStr, "Update", 4);
                    done(0, null, ex, result);
                }
            }
        });
        thread.start();
    }

    /**
     * Runs the HEAD request on its own thread and reports a thrown exception in the same way as
     * downloadFile.
     */
    public void headRequest(String url, ResultJSONDone result) {
        Thread thread = new Thread(new RunnableHelper(IPTVApplication.getAppContext(), result) {
            @Override
            public void run() {
                try {
                    connectorBase.headRequest(IPTVApplication.getAppContext(), url, result);
                }
                catch (Exception ex) {
                    done(0, null, ex, result);
                }
            }
        });
        thread.start();
    }

    /**
     * Keeps the context that done needs to reach the main looper; subclasses provide run.
     */
    public abstract static class RunnableHelper implements Runnable  {
        public Context context;
        public ResultJSONDone result;

        public RunnableHelper(Context context, ResultJSONDone result) {
            this.context = context;
            this.result = result;
        }

        protected void done(final int result_code, final JSONObject response, final Exception exception, final ResultJSONDone result) {
            // Posting through a Handler on the context's main looper runs the callback on the UI
            // thread, whichever thread called done.
            Handler mainThreadHandler = new Handler(context.getMainLooper());
            Runnable myRunnable = () -> {
                result.done(context, result_code, response, exception);
            };
            mainThreadHandler.post(myRunnable);
        }
    }

    /**
     * A URL and path already queued are moved to the front even when topOfList is false, and the
     * caller's new callback is not stored: [A,B,C] plus a request for B gives [B,A,C], and B keeps
     * its first callback. A new item goes to the front when topOfList is true and to the end
     * otherwise.
     */
    public synchronized void downloadImage(String urlStr, String path, Boolean topOfList, ResultJSONDone result) {
        synchronized (mutex) {
            boolean exists = false;
            try {
                for (int i = 0; i < m_query.size(); i++) {
                    QueryItem item = m_query.get(i);
                    if (item.m_url.equals(urlStr) && item.m_path.equals(path)) {
                        exists = true;
                        if (i < m_query.size())
                            m_query.remove(i);
                        m_query.insertElementAt(item, 0);
                        break;
                    }
                }
            }
            catch (Exception ignore) {}

            if (!exists) {
                if (topOfList)
                    m_query.insertElementAt(new QueryItem(urlStr, path, result), 0);
                else
                    m_query.add(new QueryItem(urlStr, path, result));
            }

            // Wakes any worker blocked in mutex.wait() so it can take the new head.
            mutex.notifyAll();
        }
    }

    public synchronized void startDownloadThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    QueryItem item;
                    synchronized (mutex) {
                        // Checks emptiness again after every wake-up, so a spurious wake-up or an
                        // item already taken by another worker sends the thread back to waiting.
                        while (m_query.isEmpty()) {
                            try {
                                mutex.wait();
                            } catch (InterruptedException e) {
                                // Restore the interrupted status
                                Thread.currentThread().interrupt();
                                // Interruption is the only way the worker loop ends; the interrupt
                                // flag is set again before returning.
                                return; // Exit the runnable when interrupted
                            }
                        }
                        // The item is removed while holding the lock, but the download starts
                        // after the lock is released, so downloadImage is not blocked during it.
                        item = m_query.remove(0);
                    }

                    try {
                        // downloadFile only starts its own thread and returns, so the worker moves
                        // on without waiting; queue order sets the order in which downloads start,
                        // not the order in which they finish.
                        downloadFile(item.m_url, item.m_path, item.m_result); // Download file here
                    }
                    catch (Exception ignore) {
                    }
                }
            }
        }).start();
    }

    /**
     * Reports an upload outcome through result, where null means no error; it implements Runnable
     * but leaves run for subclasses to define.
     */
    public abstract static class MRunnable implements Runnable  {
        public abstract void result(Exception ex);
    }
}
