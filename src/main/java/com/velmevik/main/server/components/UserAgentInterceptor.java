package com.velmevik.main.server.components;

import android.os.Build;

import com.velmevik.BuildConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the app's own User-Agent (name, version, Android release, device model) with every request.
 */
public class UserAgentInterceptor implements Interceptor {

    private static final String USER_AGENT = "AnyPlayer2/" + BuildConfig.VERSION_NAME
            + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("User-Agent", USER_AGENT).build());
    }
}
