/*
 * Exposes the network requests the app makes and hands each one to the helpers inherited from
 * ServerBase, passing each connector callback's arguments unchanged to the caller's callback. Most
 * entry points supply the application context themselves, so callers pass only a URL and a
 * callback. uploadLogsFile is the exception: it builds its own OkHttp client and sends a file as a
 * multipart form asynchronously, deleting the local file once the call ends with any response or a
 * network failure. fetchIP sends its lookup URL through the config manager before making the JSON
 * request.
 */
package com.velmevik.main.server;

import android.content.Context;

import com.velmevik.IPTVApplication;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.server.base.ServerBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ServerManager extends ServerBase {
    public static final String LOG_TAG = "ServerManager";

    /**
     * Uses run with sentResultInMainThread false, so the callback runs on whatever thread the
     * connector chooses; the stream and the exception reach the caller as the connector produced
     * them.
     */
    public void parseHLS(Context context, String url, final ResultDone result) throws Exception {
        run(context, url, false, new ResultDone() {
            @Override
            public void done(Context ctx, final InputStream inputStream, final Exception exception) {
                result.done(ctx, inputStream, exception);
            }
        });
    }

    /**
     * Goes through connect3 instead of connect, which also hands back a last-modified string
     * alongside the stream.
     */
    public void parseHLS2(Context context, String url, final ResultStringDone result) throws Exception {
        run2(context, url, false, new ResultStringDone() {
            @Override
            public void done(Context ctx, final InputStream inputStream,  final String lastModified, final Exception exception) {
                result.done(ctx, inputStream, lastModified, exception);
            }
        });
    }

    /**
     * Takes the same path as parseHLS: a plain stream fetch with no result sent to the main
     * thread.
     */
    public void fetchInputStreamByURL(Context context, String url, final ResultDone result) throws Exception {
        run(context, url, false, new ResultDone() {
            @Override
            public void done(Context ctx, final InputStream inputStream, final Exception exception) {
                result.done(ctx, inputStream, exception);
            }
        });
    }

    /**
     * Both branches pass ex through unchanged, so on success the caller receives null as the
     * exception.
     */
    public void runRequestTime(String url, ResultStrDone result) {
        runRequestTime(IPTVApplication.getAppContext(), url, (ctx, response, ex) -> {
            if (ex == null) {
                result.done(ctx, response, null);
            }
            else {
                result.done(ctx, response, ex);
            }
        });
    }

    /**
     * The only JSON request here that takes no context; the HTTP method string goes to the
     * connector exactly as given.
     */
    public void connectSettings(String url, JSONObject params, String method, ResultJSONDone result) throws Exception {
        connectSettingsRun(url, params, method, (ctx, code, response, ex) -> {
            if (ex == null) {
                result.done(ctx, code, response, null);
            }
            else {
                result.done(ctx, code, response, ex);
            }
        });
    }

    public void runRequest(String url, ResultJSONDone result) throws Exception {
        runJson(IPTVApplication.getAppContext(), url, (ctx, code, response, ex) -> {
            if (ex == null) {
                result.done(ctx, code, response, null);
            }
            else {
                result.done(ctx, code, response, ex);
            }
        });
    }

    /**
     * Same as the URL-only overload but passes a parameter object to connect2.
     */
    public void runRequest(String url, JSONObject params, ResultJSONDone result) throws Exception {
        runJson(IPTVApplication.getAppContext(), url, params, (ctx, code, response, ex) -> {
            if (ex == null) {
                result.done(ctx, code, response, null);
            }
            else {
                result.done(ctx, code, response, ex);
            }
        });
    }

    /**
     * time_ms is handed to the connector unchanged together with the parameters.
     */
    public void runRequest(String url, JSONObject params, int time_ms, ResultJSONDone result) throws Exception {
        runJson(IPTVApplication.getAppContext(), url, params, time_ms, (ctx, code, response, ex) -> {
            if (ex == null) {
                result.done(ctx, code, response, null);
            }
            else {
                result.done(ctx, code, response, ex);
            }
        });
    }

    /**
     * Unlike the other JSON calls, the callback receives the response as a String rather than a
     * JSONObject and gets no result code.
     */
    public void runPUTRequest(String url, JSONObject params, ResultStrDone result) throws Exception {
        runPUTRequestJson(IPTVApplication.getAppContext(), url, params, (ctx, response, ex) -> {
            if (ex == null) {
                result.done(ctx, response, null);
            }
            else {
                result.done(ctx, response, ex);
            }
        });
    }

    /**
     * The config string reaches the connector through connectConfig rather than connect2.
     */
    public void runRequestConfig(String url, String configString, ResultJSONDone result) throws Exception {
        runJsonConfig(IPTVApplication.getAppContext(), url, configString, (ctx, code, response, ex) -> {
            if (ex == null) {
                result.done(ctx, code, response, null);
            }
            else {
                result.done(ctx, code, response, ex);
            }
        });
    }

    /**
     * An empty URL or a null file is logged and reported with a null exception, the same value
     * used for a successful upload, and nothing is sent.
     */
    public void uploadLogsFile(String serverURL, File file, MRunnable result) {
        try {
            if (Utils.isEmpty(serverURL) || file == null) {
                L.log(LOG_TAG, "uploadLogsFile(): Error! : serverURL = null || file = null : -> return", "Logs");
                result.result(null);
                return;
            }

            file.getName();

            OkHttpClient httpClient = new OkHttpClient();

            // The form has a single part named "file", which carries the file's own name and is
            // sent as text/csv.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse("text/csv"), file))
                    .build();

            Request request = new Request.Builder().url(serverURL).post(requestBody).build();

            // enqueue returns at once; the callbacks below run later on OkHttp's own threads, not
            // on the Android main thread.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    // On a non-2xx status the file is deleted and the caller gets an exception
                    // rather than the response.
                    if (!response.isSuccessful()) {
                        // Handle request failure here
                        file.delete();
                        L.log(LOG_TAG, "uploadLogsFile(): onResponse(): Error! : response = " + response, "Logs");
                        result.result(new Exception("!response.isSuccessful()"));
                        return;
                    }

                    String text = file.getName();

                    if (!Utils.isEmpty(text)) {
                        // Keeps what follows the first "___" and turns "__" into a space and "-"
                        // into ":", then takes 19 characters; e.g. "a___11-22-33__44-55-66.csv"
                        // becomes "11:22:33 44:55:66.c".
                        int index = text.indexOf("___");
                        text = text.substring(index + 3);
                        text = text.replace("__", " ");
                        text = text.replace("-", ":");
                        text = text.substring(0, 19);
                    }

                    // A successful upload also removes the local file before reporting a null
                    // exception.
                    file.delete();
                    result.result(null);
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // Handle request failure here
                    file.delete();
                    // A transport failure deletes the file too and passes OkHttp's IOException on
                    // to the caller.
                    L.log(LOG_TAG, "uploadLogsFile(): onFailure(): ex = " + e.getMessage(), "Logs");
                    result.result(e);
                }
            });
        }
        catch (Exception ex) {
            // Catches errors raised while setting up the request, such as the
            // IllegalArgumentException OkHttp's Request.Builder throws for an unparseable URL.
            L.log(LOG_TAG, "uploadLogsFile(): Error! : ex = " + ex.getMessage(), "Logs", 4);
            result.result(ex);
        }
    }

    public void fetchIP(ResultJSONDone result) {
        try {
            String url = "http://ifconfig.co/json";
            // The fixed lookup URL is rewritten by the config manager's getUrlByDefaultDomain,
            // labelled "Fetch IP", and the rewritten value is what gets requested.
            url = Project.getProject().getConfigManager().getUrlByDefaultDomain(url, "Fetch IP");

            runJson(IPTVApplication.getAppContext(), url, (ctx, code, response, ex) -> {
                if (ex == null) {
                    result.done(ctx, code, response, null);
                }
                else {
                    result.done(ctx, code, response, ex);
                }
            });
        }
        catch (Exception ex) {
            L.log(LOG_TAG, "fetchIP(): Error! : ex = " + ex.getMessage(), "Logs", 4);
        }
    }

}
