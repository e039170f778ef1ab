/*
 * Declares the transport contract that concrete connectors implement. Each connect variant takes a
 * query, with an optional path, JSON body or timeout, and reports through the ServerBase callback
 * type that matches the reply it expects. RunnableConnectorHelper is a Runnable base that carries
 * a Context into units of work. Result bundles what a response yields: body text, parsed JSON,
 * status code and a lastModified string.
 */
package com.velmevik.main.server.components.base;

import android.content.Context;

import com.velmevik.main.server.base.ServerBase;

import org.json.JSONObject;

public abstract class ConnectorBase {

    abstract public void connect(Context mContext, String query, Boolean putUnAuth, final ServerBase.ResultDone resultDone) throws Exception;
    abstract public void connect2(Context mContext, String query, String path, final ServerBase.ResultJSONDone resultDone) throws Exception;
    abstract public void connect2(Context mContext, String query, String path, JSONObject jsonData, final ServerBase.ResultJSONDone resultDone) throws Exception;
    abstract public void connect2(Context mContext, String query, String path, JSONObject jsonData, int timeout, final ServerBase.ResultJSONDone resultDone) throws Exception;
    abstract public void connect3(Context mContext, String query, Boolean postUnAuth, final ServerBase.ResultStringDone resultDone) throws Exception;
    abstract public void connectConfig(Context mContext, String query, String path, final ServerBase.ResultJSONDone resultDone) throws Exception;
    /**
     * Unlike most operations, this one declares no checked exception, so implementations cannot
     * throw one to the caller.
     */
    abstract public void connectTime(Context mContext, String query, final ServerBase.ResultStrDone resultDone);
    abstract public void connectSettings(String querySettings, JSONObject jsonData, String path, final ServerBase.ResultJSONDone resultDone) throws Exception;
    abstract public void connectPUT(Context mContext, String query, JSONObject jsonData, final ServerBase.ResultStrDone resultDone) throws Exception;
    abstract public void headRequest(Context mContext, String query, final ServerBase.ResultJSONDone resultDone) throws Exception;

    /**
     * The class is inner rather than static, so each helper is tied to an enclosing connector
     * instance; run does nothing unless a subclass overrides it.
     */
    public abstract class RunnableConnectorHelper implements Runnable {
        public Context context;
        protected RunnableConnectorHelper(Context context) {
            this.context = context;
        }
        @Override
        public void run() {}
    }

    public static class Result {
        public String responseString;
        public JSONObject responseJSON;
        public int code;
        public String lastModified;
    }
}
