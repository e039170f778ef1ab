package com.velmevik.main.speedtest;

import java.util.Locale;

/**
 * Pure server-row metric and state formatting rules.
 */
public final class ServerResultRowPolicy {

    public enum State {
        WAITING,
        UNAVAILABLE,
        NOT_TESTED,
        METRICS
    }

    private ServerResultRowPolicy() {
    }

    /**
     * Metrics win over everything else; without them the row waits until the fetch has finished.
     */
    public static State state(boolean fetchFinished, boolean hasRenderableRow, boolean notTested) {
        // A renderable row shows metrics even while the fetch is still running or the server is
        // marked not tested.
        if (hasRenderableRow) {
            return State.METRICS;
        }
        if (!fetchFinished) {
            return State.WAITING;
        }
        return notTested ? State.NOT_TESTED : State.UNAVAILABLE;
    }

    public static final float WHOLE_MS_FROM = 10f;

    /** Returns null without positive jitter; whole milliseconds from {@link #WHOLE_MS_FROM}, one decimal below. */
    public static String jitterText(float jitter, Locale locale) {
        if (!hasJitter(jitter)) {
            return null;
        }
        Locale target = locale != null ? locale : Locale.ROOT;
        // For example, 12.6 gives "13" and 4.26 gives "4.3". The locale may render the decimal
        // separator as a comma.
        return jitter >= WHOLE_MS_FROM
                ? String.format(target, "%d", Math.round(jitter))
                : String.format(target, "%.1f", jitter);
    }

    /** The positive jitter contract. */
    public static boolean hasJitter(float jitter) {
        // NaN, zero and negative jitter all count as absent.
        return !Float.isNaN(jitter) && jitter > 0f;
    }

    /**
     * Composes localized metrics, using the jitter template only when jitter is available.
     */
    public static String metrics(String formatWithJitter, String formatWithoutJitter, Locale locale,
            float downloadMbps, float pingMs, float jitterMs, String sourceLabel) {
        Locale target = locale != null ? locale : Locale.ROOT;
        String jitter = jitterText(jitterMs, target);
        long download = Math.round(downloadMbps);
        long ping = Math.round(pingMs);
        // Both templates receive download and ping as whole numbers. The jitter template takes the
        // jitter string third, before the source label.
        return jitter == null
                ? String.format(target, formatWithoutJitter, download, ping, sourceLabel)
                : String.format(target, formatWithJitter, download, ping, jitter, sourceLabel);
    }
}
