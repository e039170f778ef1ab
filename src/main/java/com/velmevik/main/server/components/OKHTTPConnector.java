/*
 * Runs blocking OkHttp requests for the app and hands their results to ServerBase callbacks. Each
 * public connect-style method starts a new Thread whose run() calls a private worker and passes
 * the outcome or the caught exception to the callback. Workers for JSON, config and PUT calls
 * first take requestLatch for the URL and release it in finally, so a second call for a URL it
 * refuses fails with RequestAlreadyRunningException. The status code and content type decide
 * whether a body is streamed, saved to disk, parsed as JSON or rejected. On API level 25 or lower,
 * every client built here trusts a bundled root certificate plus the system issuers.
 */
package com.velmevik.main.server.components;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.velmevik.BuildConfig;
import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.TimeTagItem;
import com.velmevik.main.exceptions.RequestAlreadyRunningException;
import com.velmevik.main.managers.PlaylistRequestPolicy;
import com.velmevik.main.managers.SecManager;
import com.velmevik.main.server.base.ServerBase;
import com.velmevik.main.server.components.base.ConnectorBase;
import com.moczul.ok2curl.CurlInterceptor;
import com.moczul.ok2curl.logger.Loggable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class OKHTTPConnector extends ConnectorBase {
    public static final String N = "OKHTTP";
    /**
     * Log tag used for the auto-update header diagnostics and the 304 skip message.
     */
    private static final String AUTOUPDATE_HEADERS_TAG = "AUTOUPDATE_HEADERS";

    /**
     * Media type for the JSON bodies sent with POST and PUT.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared client for streams, playlists, HEAD checks, settings, PUT and JSON calls made with
     * timeout 0. It allows 30 s to connect, 10 s to write and 60 s to read. OkHttp runs
     * application interceptors in the order they are added, so the user-agent interceptor runs
     * first.
     */
    final OkHttpClient client = addCertificate(new OkHttpClient.Builder()
            .connectTimeout(30000, TimeUnit.MILLISECONDS)
            .writeTimeout(10000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .addInterceptor(new UserAgentInterceptor())
            .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String s) {

                }
            }).setLevel(HttpLoggingInterceptor.Level.BASIC))
            .addInterceptor(new CurlInterceptor(new Loggable() {
                @Override
                public void log(String message) {

                }
            }))).build();

    /**
     * Client used only by runRequestTimeString. It has the same timeouts as client but no
     * HttpLoggingInterceptor.
     */
    final OkHttpClient clientTime = addCertificate(new OkHttpClient.Builder()
            .connectTimeout(30000, TimeUnit.MILLISECONDS)
            .writeTimeout(10000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .addInterceptor(new UserAgentInterceptor())
            .addInterceptor(new CurlInterceptor(new Loggable() {
                @Override
                public void log(String message) {

                }
            }))).build();

    /**
     * Keyed by URL; canExecute and requestDone are its only users in this class.
     */
    private final RequestLatch requestLatch = new RequestLatch();

    List<TimeTagItem> timeList = new ArrayList<TimeTagItem>();

    /**
     * Returns the builder after addCertificate has been applied to it. Certificate checking is
     * kept, not switched off.
     */
    public static OkHttpClient.Builder configureToIgnoreCertificate(OkHttpClient.Builder builder) {
        return addCertificate(builder);
    }

    /**
     * Builds a trust manager factory that accepts chains ending at either the bundled certificate
     * or any issuer the platform already trusts.
     */
    static TrustManagerFactory getTrustManagerFactory() throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
        String isgCert = getCertificate();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate root = cf.generateCertificate(new ByteArrayInputStream(isgCert.getBytes(StandardCharsets.UTF_8)));

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null gives an empty in-memory store; without this call, setCertificateEntry
        // would throw KeyStoreException.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("isrg_root", root);

        TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore gives the platform's default trusted issuers, which
        // are copied into keyStore below.
        defaultTmf.init((KeyStore) null);
        X509TrustManager defaultTrustManager = (X509TrustManager) defaultTmf.getTrustManagers()[0];
        int number = 0;
        // The system issuers go in under aliases "0", "1", "2" and so on. These cannot collide
        // with the alias of the bundled entry.
        for (Certificate cert : defaultTrustManager.getAcceptedIssuers()) {
            keyStore.setCertificateEntry(Integer.toString(number), cert);
            number++;
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Only keyStore backs this factory, so trust is limited to the bundled root plus the
        // copied system issuers.
        tmf.init(keyStore);
        return tmf;
    }

    /**
     * Reads the raw resource isrgrootx1 as UTF-8 PEM text and returns it whole.
     */
    static String getCertificate() throws IOException {
        InputStream stream = IPTVApplication.getAppContext().getResources().openRawResource(R.raw.isrgrootx1);
        int n = 1024;
        char[] buffer = new char[n];
        StringBuilder out = new StringBuilder();
        Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8);
        int numRead=0;
        // Reads up to 1024 chars at a time until read returns -1 at end of stream. A 2500-char
        // file takes three reads: 1024, 1024 and 452.
        while((numRead=in.read(buffer, 0, buffer.length)) > 0) {
            out.append(buffer, 0, numRead);
        }
        return out.toString();
    }

    /**
     * Mutates and returns the same builder, so it can wrap a builder chain inline before build().
     */
    public static OkHttpClient.Builder addCertificate(OkHttpClient.Builder builder) {
        // On API level 26 and above the builder is returned untouched and the platform defaults
        // apply.
        if (Build.VERSION.SDK_INT <= 25) {
            try {
                TrustManagerFactory tmf = getTrustManagerFactory();
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, tmf.getTrustManagers(), null);
                // OkHttp needs the X509TrustManager next to the socket factory. The first trust
                // manager of the default algorithm is cast to that type.
                builder.sslSocketFactory(context.getSocketFactory(), (X509TrustManager)tmf.getTrustManagers()[0]);
            } catch (Exception e) {
                Log.i("Error", "");
            }
        }

        return builder;
    }

    /**
     * Returns at once. The request and the callback both run on the new thread, and
     * sentResultInMainThread is not used here.
     */
    @Override
    public void connect(Context context, String url, Boolean sentResultInMainThread, final ServerBase.ResultDone result) throws Exception {
        new Thread(new RunnableConnectorHelper(IPTVApplication.getAppContext()) {
            @Override
            public void run() {
                try {
                    runRequest(context, url, result);
                } catch (Exception ex1) {
                    // Exceptions thrown by runRequest, such as an IOException from execute, reach
                    // the caller here with a null stream.
                    result.done(context, null, ex1);
                }
            }
        }).start();
    }

    /**
     * Sends a GET and passes the body stream to result on success. 404 and 403 are reported as
     * errors before the body is looked at.
     */
    public void runRequest(Context context, String url, final ServerBase.ResultDone result) throws Exception {
        Request.Builder builder = new Request.Builder().url(url);
        Request request = builder.build();

        showRequestsTimeLogs("START", null, url);
        try (
                Response response = client.newCall(request).execute()
        ) {
            // Logs the caching headers only for debug builds and paths ending in /content.
            logCatalogResponseHeaders(response);
            int code = response.code();
            if (code == 404) {
                showRequestsTimeLogs("Error", "404 NOT FOUND", url);
                result.done(context, null, new Exception("404 NOT FOUND"));
                return;
            } else if (response.code() == 403) {
                showRequestsTimeLogs("Error", "403 ACCESS ERROR", url);
                result.done(context, null, new Exception("403 ACCESS ERROR"));
                return;
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                showRequestsTimeLogs("Error", "responseBody = null", url);
                L.log(N,  "Error! : Data not found : responseBody = null : code = " + code, false, false, N);
                result.done(context, null, new Exception("Error! : Data not found : responseBody = null : code = " + code));
                return;
            }
            // Only 200 and 201 count as success. For example, 204 or 500 gives a null stream and
            // an "Error! : code = ..." exception.
            if (code == 200 || code == 201) {
                showRequestsTimeLogs("DONE ", null, url);
                // The callback must read the stream before it returns. Leaving the try block
                // closes the Response and, with it, the body stream.
                result.done(context, responseBody.byteStream(), null);
            } else {
                showRequestsTimeLogs("Error", "code = " + code + " != 200", url);
                L.log(N, "Error! : code = " + code + " != 200", false, false, N);
                result.done(context, null, new Exception("Error! : code = " + code + " != 200"));
            }
        }
    }

    /**
     * Like connect, but for playlists: the callback also gets the Last-Modified header, and an
     * unchanged playlist can be reported without a body.
     */
    @Override
    public void connect3(Context context, String url, Boolean sentResultInMainThread, final ServerBase.ResultStringDone result) throws Exception {
        new Thread(new RunnableConnectorHelper(IPTVApplication.getAppContext()) {
            @Override
            public void run() {
                try {
                    runRequest3(context, url, sentResultInMainThread, result);
                } catch (Exception ex) {
                    // The 404 and 403 exceptions thrown by runRequest3 arrive here, with a null
                    // stream and null Last-Modified.
                    result.done(context, null, null, ex);
                }
            }
        }).start();
    }

    public void runRequest3(Context context, String url, Boolean sentResultInMainThread, final ServerBase.ResultStringDone result) throws Exception {
        Request.Builder builder = new Request.Builder().url(url);
        String filename = url.substring(url.lastIndexOf("/") + 1);
        String lastModifiedOld = Utils.getStringPref(filename + "_last_modified");
        // The policy turns the stored value into the If-Modified-Since value. When it returns
        // null, no conditional header is sent and the server must return the full body.
        String conditionalHeader = PlaylistRequestPolicy.conditionalHeaderValue(lastModifiedOld);
        if (conditionalHeader != null) {
            builder.header("If-Modified-Since", conditionalHeader);
        }
        Request request = builder.build();

        showRequestsTimeLogs("START", null, url);
        try (
                Response response = client.newCall(request).execute()
        ) {
            logPlaylistResponseHeaders(response);
            int code = response.code();
            if (code == 404) {
                showRequestsTimeLogs("Error", "404 NOT FOUND", url);
                requestDone(url);
                throw new Exception("404 NOT FOUND");
            } else if (response.code() == 403) {
                showRequestsTimeLogs("Error", "403 ACCESS ERROR", url);
                throw new Exception("403 ACCESS ERROR");
            }

            // For codes the policy marks as needing no persistence, every callback argument is
            // null. A caller tells "unchanged" apart from failure by the null exception together
            // with the null stream.
            if (PlaylistRequestPolicy.skipsPersistence(code)) {
                L.log(N, "AUTOUPDATE-1-PLAYLIST: HTTP 304, playlist unchanged; skip download and parsing", AUTOUPDATE_HEADERS_TAG, 4);
                result.done(context, null, null, null);
                return;
            }
            // Read before the body check, so even the error callbacks below carry the server's
            // Last-Modified, which may be null.
            String last_modified = response.header("Last-Modified");
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                showRequestsTimeLogs("Error", "responseBody = null", url);
                L.log(N, "Error! : Data not found : responseBody = null : code = " + code, false, false, N);
                result.done(context, null, last_modified, new Exception("Error! : Data not found : responseBody = null : code = " + code));
                return;
            }
            if (code == 200 || code == 201) {
                showRequestsTimeLogs("DONE ", null, url);
                // As in runRequest, the stream is valid only until result.done returns, because
                // the try-with-resources block then closes the response.
                result.done(context, responseBody.byteStream(), last_modified, null);
            } else {
                showRequestsTimeLogs("Error", "code = " + code + " != 200", url);
                L.log(N, "Error! : code = " + code + " != 200", false, false, N);
                result.done(context, null, last_modified, new Exception("Error! : code = " + code + " != 200"));
            }
        }
    }

    private void logCatalogResponseHeaders(Response response) {
        // Catalog logging needs both a debug build and a request path ending in "/content". For
        // example, "/api/content" qualifies and "/api/content/1" does not.
        if (BuildConfig.DEBUG && response.request().url().encodedPath().endsWith("/content")) {
            logAutoUpdateResponseHeaders("catalog", response);
        }
    }

    private void logPlaylistResponseHeaders(Response response) {
        if (BuildConfig.DEBUG) {
            logAutoUpdateResponseHeaders("playlist", response);
        }
    }

    private void logEpgResponseHeaders(Response response) {
        if (BuildConfig.DEBUG && response.request().url().encodedPath().endsWith("/epg.sqlite.zip")) {
            logAutoUpdateResponseHeaders("epg", response);
        }
    }

    /**
     * Writes one line with host, ETag, Last-Modified and Cache-Control, so that cache behaviour of
     * the auto-updated resources can be compared.
     */
    private void logAutoUpdateResponseHeaders(String target, Response response) {
        L.log(
                N,
                "AUTOUPDATE-60MIN-001: " + target
                        + " host=" + response.request().url().host()
                        + " ETag=" + headerValue(response, "ETag")
                        + " Last-Modified=" + headerValue(response, "Last-Modified")
                        + " Cache-Control=" + headerValue(response, "Cache-Control"),
                AUTOUPDATE_HEADERS_TAG,
                4
        );
    }

    /**
     * Missing headers show as "<absent>", so a log line can tell an absent header from an empty
     * one.
     */
    private String headerValue(Response response, String name) {
        String value = response.header(name);
        return value == null ? "<absent>" : value;
    }

    /**
     * Missing headers become "" so that the JSON built by runRequestHeader always holds a string
     * for each key.
     */
    private String headerOrEmpty(Response response, String name) {
        String value = response.header(name);
        return value == null ? "" : value;
    }

    @Override
    public void connect2(final Context context, final String url, final String path, final ServerBase.ResultJSONDone result) throws Exception {
        try {
            new Thread(new RunnableConnectorHelper(IPTVApplication.getAppContext()) {
                @Override
                public void run() {
                    try {
                        // A null URL ends the thread without calling result, so the caller gets no
                        // callback at all.
                        if (url == null) {
                            return;
                        }
                        // Sent as GET with the shared client. res.code is 1 for any completed
                        // request, not the HTTP status; failures report code 0.
                        Result res = runRequestJson(url, path, false, "", null, 0);
                        result.done(context, res.code, res.responseJSON, null);

                    } catch (Exception ex) {
                        showRequestsTimeLogs("#1 connect2(): Error", ex.getMessage(), url);
                        result.done(context, 0, null, ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            showRequestsTimeLogs("#2 connect2(): Error", ex.getMessage(), url);
            // Only reached if creating or starting the thread throws. It tries the same call
            // again.
            connect2(context, url, path, result);
        }
    }

    @Override
    public void connect2(final Context context, final String url, final String path, final JSONObject parameters, final ServerBase.ResultJSONDone result) throws Exception {
        try {
            new Thread(new RunnableConnectorHelper(IPTVApplication.getAppContext()) {
                @Override
                public void run() {
                    try {
                        if (url == null) {
                            return;
                        }
                        // Non-null parameters make runRequestJsonBody send a JSON POST instead of
                        // a GET.
                        Result res = runRequestJson(url, path, false, "", parameters, 0);
                        result.done(context, res.code, res.responseJSON, null);

                    } catch (Exception ex) {
                        L.log("OKHTTP", "connect2(): Error! : url = " + url + " : ex = " + ex.getMessage(), false, false, "OKHTTP", 4);
                        result.done(context, 0, null, ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            // The retry goes through the three-argument overload, so it is sent without
            // parameters, as a GET.
            connect2(context, url, path, result);
        }
    }

    @Override
    public void connect2(final Context context, final String url, final String path, final JSONObject parameters, final int timeout, final ServerBase.ResultJSONDone result) throws Exception {
        try {
            new Thread(new RunnableConnectorHelper(IPTVApplication.getAppContext()) {
                @Override
                public void run() {
                    try {
                        if (url == null) {
                            return;
                        }
                        // A non-zero timeout makes runRequestJsonBody build a separate client with
                        // that value for connect, write and read.
                        Result res = runRequestJson(url, path, false, "", parameters, timeout);
                        result.done(context, res.code, res.responseJSON, null);

                    } catch (Exception ex) {
                        L.log("OKHTTP", "connect2(): Error! : url = " + url + " : ex = " + ex.getMessage(), false, false, "OKHTTP", 4);
                        result.done(context, 0, null, ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            // The retry goes through the three-argument overload, which drops both parameters and
            // timeout.
            connect2(context, url, path, result);
        }
    }

    @Override
    public void connectConfig(final Context context, final String url, final String key, final ServerBase.ResultJSONDone result) throws Exception {
        new Thread(new RunnableConnectorHelper(IPTVApplication.getAppContext()) {
            @Override
            public void run() {
                try {
                    // Config mode: over https the api-key header is added, and over http the body
                    // is decrypted with key before it is parsed as JSON.
                    Result res = runRequestJson(url, "",true, key, null, 0);
                    result.done(context, res.code, res.responseJSON, null);
                } catch (Exception ex) {
                    showRequestsTimeLogs("connectConfig(): Error", ex.getMessage(), url);
                    result.done(context, 0, null, ex);
                }
            }
        }).start();
    }

    /**
     * Sends HEAD and returns the ETag, Last-Modified and Content-Length headers as JSON strings,
     * using "" for any that are missing. The status code is not examined.
     */
    private Result runRequestHeader(String url) throws Exception {
        Request.Builder builder = new Request.Builder().head().url(url);
        Request request = builder.build();
        try (
                Response response = client.newCall(request).execute()
        ) {
            logEpgResponseHeaders(response);
            Result result = new Result();
            // Code 1 matches the success value used by runRequestJsonBody. It does not reflect the
            // HTTP status.
            result.code = 1;
            result.responseJSON = new JSONObject();
            result.responseJSON.put("eTag", headerOrEmpty(response, "ETag"));
            result.responseJSON.put("lastModified", headerOrEmpty(response, "Last-Modified"));
            result.responseJSON.put("contentLength", headerOrEmpty(response, "Content-Length"));
            return result;
        }

    }

    @Override
    public void headRequest(final Context context, final String url, final ServerBase.ResultJSONDone result) throws Exception {
        new Thread(new RunnableConnectorHelper(IPTVApplication.getAppContext()) {
            @Override
            public void run() {
                try {
                    // The result JSON holds eTag, lastModified and contentLength, for example
                    // {"eTag":"","lastModified":"...","contentLength":"1234"}.
                    final Result res = runRequestHeader(url);
                    result.done(context, res.code, res.responseJSON, null);
                } catch (Exception ex) {
                    result.done(context, 0, null, ex);
                }
            }
        }).start();
    }

    @Override
    public void connectTime(final Context context, final String url, final ServerBase.ResultStrDone result) {
        new Thread(new RunnableConnectorHelper(IPTVApplication.getAppContext()) {
            @Override
            public void run() {
                try {
                    // A null string with a null exception means 404 or no body. Network failures
                    // arrive as the exception instead.
                    final String resStr = runRequestTimeString(url);
                    result.done(context, resStr, null);
                } catch (Exception ex) {
                    result.done(context, null, ex);
                }
            }
        }).start();
    }

    private String runRequestTimeString(final String url) throws Exception {
        Request.Builder builder = new Request.Builder().url(url);
        Request request = builder.build();

        showRequestsTimeLogs("START", null, url);
        try (
                Response response = clientTime.newCall(request).execute()
        ) {
            // Only 404 is filtered. Any other status, such as 500, returns its body text as if it
            // had succeeded.
            if (response.code() == 404) {
                showRequestsTimeLogs("Error", "404 No found", url);
                return null;
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                showRequestsTimeLogs("Error", "responseBody = null", url);
                return null;
            }
            showRequestsTimeLogs("DONE ", null, url);
            // string() reads the whole body into memory before the response is closed.
            return responseBody.string();
        }
    }

    /**
     * Returns the latch's answer for this URL. Callers that get true must call requestDone once
     * the request has finished.
     */
    Boolean canExecute(String url) {
        return requestLatch.tryAcquire(url);
    }

    void requestDone(String url) {
        requestLatch.release(url);
    }

    /**
     * Guards runRequestJsonBody with the per-URL latch. A refused URL throws at once, and the
     * latch is released only by a call that acquired it.
     */
    private Result runRequestJson(final String url, String path, boolean isConfig, String key, JSONObject parameters, int timeout) throws Exception {
        if (!canExecute(url)) {
            final String urlLog = Utils.sanitizeStreamUrlForLog(url);
            L.log(
                    "OKHTTP",
                    "runRequestJson(): !canExecute(url) : предыдущий запрос ещё выполняется : url = "+urlLog,
                    "OKHTTP",
                    4
            );
            // Thrown before the try block, so a refused call does not release a hold that another
            // request still owns.
            throw new RequestAlreadyRunningException(urlLog);
        }
        // The finally block releases the latch on success, on early return and on exception alike.
        try {
            return runRequestJsonBody(url, path, isConfig, key, parameters, timeout);
        } finally {
            requestDone(url);
        }
    }

    /**
     * Builds the GET or POST, runs it, then chooses by content type: save a zip, save a binary or
     * image, or read the body as text and parse it as a JSONObject.
     */
    private Result runRequestJsonBody(final String url, String path, boolean isConfig, String key, JSONObject parameters, int timeout) throws Exception {
            Request.Builder builder = new Request.Builder().url(url);
            boolean showLog = true;
            // Image URLs skip the request and parse-error log lines. Only the URL ending is
            // checked, so "logo.png?x=1" is still logged.
            if (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png")) showLog = false;

            if (showLog) {
                L.log("OKHTTP", "runRequestJson(): url = "+url, false, false, "OKHTTP", 2);
            }
            Uri uri = Uri.parse(url);
            // The api-key header is only sent for config requests over https; an empty key adds
            // nothing.
            if (isConfig && uri != null && uri.getScheme() != null && uri.getScheme().equals("https")) {
                String apiKey = Project.getProject().getKey();
                if (!Utils.isEmpty(apiKey)) builder.addHeader("api-key", apiKey);
            }

            if (parameters != null) {
                builder.post(RequestBody.create(parameters.toString(), JSON));
            } else {
                builder.get();
            }

            // A timeout of 0 keeps the shared client. For example, 5000 builds a new client with
            // 5000 ms for each of connect, write and read.
            OkHttpClient work_client = client;
            if (timeout != 0) {
                work_client = addCertificate(
                        new OkHttpClient.Builder()
                            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                            .readTimeout(timeout, TimeUnit.MILLISECONDS)
                            .addInterceptor(new UserAgentInterceptor())
                            .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                                @Override
                                public void log(String s) {
                                    L.log("OKHTTP", s, false, false, "OKHTTP");
                                }
                            }).setLevel(HttpLoggingInterceptor.Level.BASIC))
                            .addInterceptor(new CurlInterceptor(new Loggable() {
                                @Override
                                public void log(String message) {
                                    L.log("OKHTTP", message, false, false, "OKHTTP");
                                }
                            }))).build();
            }

            Request request = builder.build();
            L.log("OKHTTP", "execute(url) - " + url, false, false, "OKHTTP");

            showRequestsTimeLogs("START", null, url);
            try (
                    Response response = work_client.newCall(request).execute()
            ) {
                // 404 and 403 become exceptions; every other status continues to the body handling
                // below.
                int code = response.code();
                if (code == 404) {
                    showRequestsTimeLogs("Error", "404 NOT FOUND", url);
                    throw new Exception("404 NOT FOUND");
                } else if (response.code() == 403) {
                    showRequestsTimeLogs("Error", "403 ACCESS ERROR", url);
                    throw new Exception("403 ACCESS ERROR");
                }

                L.log("OKHTTP", "execute(url) - " + url + ", result: " + code, false, false, "OKHTTP");
                Result result = new Result();
                // From here on, a returned result has code 1, whatever the HTTP status was.
                result.code = 1;
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    L.log("OKHTTP", "runRequestJson(): Error! : responseBody = null : url = " + url, false, false, "OKHTTP", 4);
                    showRequestsTimeLogs("Error", "responseBody = null", url);
                    return result;
                }

                // With a null content type, both file-saving branches are skipped and the body is
                // read as text.
                MediaType mediaType = responseBody.contentType();
                if (mediaType != null) {
                    // Matches only the exact text "application/zip". A value with parameters, such
                    // as "application/zip; charset=x", falls through to the checks below.
                    if (mediaType.toString().contentEquals("application/zip")) {
                        String content_lenght = response.header("Content-Length");
                        String last_modified = response.header("Last-Modified");
                        // The key matches the one runRequest3 reads. A zip saved here supplies the
                        // If-Modified-Since value for a later playlist request with the same file
                        // name.
                        String filename = url.substring(url.lastIndexOf("/") + 1);
                        Utils.putStringPref(filename + "_content_lenght", content_lenght);
                        Utils.putStringPref(filename + "_last_modified", last_modified);
                        Utils.saveZipFile(responseBody, path);
                        return result;
                    } else if (mediaType.toString().contentEquals("application/octet-stream") || mediaType.toString().contentEquals("application/vnd.android.package-archive") || mediaType.toString().contentEquals("image/png")  || mediaType.toString().contentEquals("image/jpeg")  || mediaType.toString().contains("image/") || url.contains(".png") || url.contains(".jpg") || url.contains(".jpeg")) {
                        // Any URL containing ".apk" is handed to saveNewAppVersion, whatever its
                        // exact content type.
                        if (url.contains(".apk")) Utils.saveNewAppVersion(responseBody, url);
                        // A file is written to path for image types or for URLs with image or
                        // archive extensions. For example, an octet-stream at ".../pack.tgz" is
                        // saved here.
                        if (mediaType.toString().contains("image")  || url.contains(".png") || url.contains(".tgz") || url.contains(".zip") || url.contains(".jpg") || url.contains(".jpeg")) {
                            Utils.saveImageFile(responseBody, path);
                        }
                        return result;
                    }
                }

                // Only config requests over plain http carry an encrypted body. Config requests
                // over https and all other requests are read as plain text.
                if (isConfig) {
                    if (uri != null && uri.getScheme() != null && uri.getScheme().equals("http")) {
                        try {
                            String responseStr = responseBody.string();
                            result.responseString = SecManager.decrypt(responseStr, key);
                        } catch (Exception ex) {
                            L.log(N, "Error! : ex = " + ex.getMessage(), N);
                        }
                    } else {
                        result.responseString = responseBody.string();
                    }
                } else {
                    result.responseString = responseBody.string();
                }

                    try {
                        // A parse failure is rethrown, so the connect2 and connectConfig callbacks
                        // receive it with code 0.
                        result.responseJSON = new JSONObject(result.responseString);
                    } catch (Exception ex) {
                        if (showLog) {
                            L.log("OKHTTP", "runRequestJson(): Error! : url = " + url + " : ex = " + ex.getMessage(), false, false, "OKHTTP", 4);
                        }
                        showRequestsTimeLogs("Error", ex.getMessage(), url);
                        throw ex;
                    }
                L.log("OKHTTP", "execute(url) - " + url + ", done! ", false, false, "OKHTTP");
                showRequestsTimeLogs("DONE ", null, url);
                return result;
            }
    }

    synchronized private void showRequestsTimeLogs(String status, String error, String url) {
    }

    /**
     * The only connector here that posts its callback to the main looper. The context used in
     * run() is not a parameter of this method, so it comes from RunnableConnectorHelper.
     */
    @Override
    public void connectSettings(final String url, final JSONObject parameters, final String requestType, final ServerBase.ResultJSONDone result) throws Exception {
        new Thread(new RunnableConnectorHelper(IPTVApplication.getAppContext()) {
            @Override
            public void run() {
                try {
                    Result res = connectSettings(url, parameters, requestType);
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(() -> {
                        result.done(context, res.code, res.responseJSON, null);
                    });
                } catch (Exception ex) {
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(() -> {
                        // Only the message of the original exception is passed on; its type and
                        // cause are not.
                        result.done(context, 0, null, new Exception(ex.getMessage()));
                    });
                }
            }
        }).start();
    }

    /**
     * Unlike runRequestJsonBody, result.code holds the real HTTP status, and the api-key header is
     * sent over any scheme.
     */
    private Result connectSettings(final String url, final JSONObject parameters, String requestType) throws Exception {
        Request.Builder builder = new Request.Builder().url(url);
        String apiKey = Project.getProject().getKey();
        if (!Utils.isEmpty(apiKey)) builder.addHeader("api-key", apiKey);
        // requestType must be exactly "POST" (case-sensitive) to send a body; a null parameters
        // object posts an empty string. Any other value sends a GET.
        if (requestType.contentEquals("POST")) {
            String jsonString = "";
            if (parameters != null) {
                jsonString = parameters.toString();
            }
            builder.post(RequestBody.create(jsonString, JSON));
        } else {
            builder.get();
        }

        Request request = builder.build();
        showRequestsTimeLogs("START", null, url);
        try (
                Response response = client.newCall(request).execute()
        ) {
            Result result = new Result();
            result.code = response.code();

            if (response.code() == 404) {
                showRequestsTimeLogs("Error", "404 NOT FOUND", url);
                throw new Exception("404 NOT FOUND");
            } else if (response.code() == 403) {
                showRequestsTimeLogs("Error", "403 ACCESS ERROR", url);
                throw new Exception("403 ACCESS ERROR");
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                L.log("OKHTTP", "connectSettings(): responseBody = null : url = " + url + " : -> return", false, false, "OKHTTP", 4);
                showRequestsTimeLogs("Error", "responseBody = null", url);
                requestDone(url);
                return result;
            }

            MediaType mediaType = responseBody.contentType();
            // A POST answered with 200 is reported as success without reading the body. Other POST
            // statuses fall through to the content-type checks.
            if (response.code() == 200 && requestType.contentEquals("POST")) {
                try {
                    // The lenient org.json parser reads this as the key result with the string
                    // value OK.
                    result.responseJSON = new JSONObject("{result:OK}");
                } catch (Exception ex) {
                    showRequestsTimeLogs("Error", ex.getMessage(), url);
                    throw new Exception("RESPONSE_JSON_ERROR");
                }
                showRequestsTimeLogs("DONE ", null, url);
                return result;
            }

            // With no content type, the result has a status code but neither a string nor JSON.
            if (mediaType == null) {
                showRequestsTimeLogs("DONE ", null, url);
                return result;
            }

            String type = mediaType.type();
            if (type.equalsIgnoreCase("application")) {
                result.responseString = responseBody.string();
            } else {
                showRequestsTimeLogs("DONE ", null, url);
                return result;
            }

            try {
                result.responseJSON = new JSONObject(result.responseString);
            } catch (Exception ex) {
                showRequestsTimeLogs("Error", ex.getMessage(), url);
                throw new Exception("RESPONSE_JSON_ERROR");
            }
            showRequestsTimeLogs("DONE ", null, url);
            return result;
        }
    }

    /**
     * Returns the raw response text on success. Failures, including a null URL, give the callback
     * "" and an exception.
     */
    @Override
    public void connectPUT(final Context f_context, final String url, final JSONObject parameters, final ServerBase.ResultStrDone result) throws Exception {
        try {
            new Thread(new RunnableConnectorHelper(IPTVApplication.getAppContext()) {
                @Override
                public void run() {
                    try {
                        if (url == null) {
                            L.log("OKHTTP", "connectPUT(): Error! : url = null", false, false, "OKHTTP", 4);
                            result.done(context, "", new Exception("url = null"));
                            return;
                        }
                        Result res = runPUTRequestJson(url, parameters);
                        result.done(context, res.responseString, null);
                    } catch (Exception ex) {
                        L.log("OKHTTP", "connectPUT(): Error! : url = " + url + " : ex = " + ex.getMessage(), false, false, "OKHTTP", 4);
                        result.done(context, "", ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            L.log("OKHTTP", "connectPUT(): Error! : ex2 = " + ex.getMessage(), false, false, "OKHTTP", 4);
            // Only reached if starting the thread fails. It uses f_context because no thread
            // context exists yet.
            result.done(f_context, "", ex);
        }
    }

    /**
     * Same latch rule as runRequestJson: a refused URL throws before try, and an acquired one is
     * always released in finally.
     */
    private Result runPUTRequestJson(final String url, final JSONObject parameters) throws Exception {
        if (!canExecute(url)) {
            L.log(
                    "OKHTTP",
                    "runPUTRequestJson(): !canExecute(url) : предыдущий запрос ещё выполняется : url = "+url,
                    "OKHTTP",
                    4
            );
            throw new RequestAlreadyRunningException(url);
        }
        try {
            return runPUTRequestJsonBody(url, parameters);
        } finally {
            requestDone(url);
        }
    }

    private Result runPUTRequestJsonBody(final String url, final JSONObject parameters) throws Exception {
        Request.Builder builder = new Request.Builder().url(url);
        L.log("OKHTTP", "runPUTRequestJson(): url = "+url, false, false, "OKHTTP", 2);
        Uri uri = Uri.parse(url);
        // The api-key header is added only for https URLs and only when the project key is
        // non-empty.
        if (uri != null && uri.getScheme() != null && uri.getScheme().equals("https")) {
            String apiKey = Project.getProject().getKey();
            if (!Utils.isEmpty(apiKey)) builder.addHeader("api-key", apiKey);
        }

        // With null parameters no method is set, so OkHttp's builder default, GET, is sent instead
        // of PUT.
        if (parameters != null) {
            builder.put(RequestBody.create(parameters.toString(), JSON));
        }

        Request request = builder.build();
        showRequestsTimeLogs("START", null, url);
        try (
                Response response = client.newCall(request).execute()
        ) {
            Result result = new Result();
            result.code = 1;

            if (response.code() == 404) {
                showRequestsTimeLogs("Error", "404 NOT FOUND", url);
                throw new Exception("404 NOT FOUND");
            } else if (response.code() == 403) {
                showRequestsTimeLogs("Error", "403 ACCESS ERROR", url);
                throw new Exception("403 ACCESS ERROR");
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                L.log("OKHTTP", "runPUTRequestJson(): Error! : responseBody = null : url = " + url, false, false, "OKHTTP", 4);
                showRequestsTimeLogs("Error", "responseBody = null", url);
                return result;
            }
            result.responseString = responseBody.string();
            // Success requires the body to be exactly ["Ok"]. For example, ["OK"] or ["Ok"] with a
            // trailing newline throws "Error!".
            if (Utils.isEmpty(result.responseString) || !result.responseString.contentEquals("[\"Ok\"]")) {
                showRequestsTimeLogs("Error", "no OK", url);

                throw new Exception("Error!");
            }
            showRequestsTimeLogs("DONE ", null, url);
            return result;
        }
    }
}
