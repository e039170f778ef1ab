/*
 * Averages ping and download samples into one result after outlier trimming, and judges whether
 * the run succeeded and is reliable. aggregate() drops null and non-positive samples, keeps values
 * within a factor of three of the median, averages what remains, and derives jitter from the kept
 * pings in their original order. Success needs a normal completion plus positive averages;
 * reliability also needs at least half of the requested pings to survive.
 */
package com.velmevik.main.speedtest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure speed-test sample aggregation.
 */
public final class SpeedSamplePolicy {

    /**
     * Immutable outcome; the two counts are samples kept after filtering, not samples received.
     */
    public static final class Result {
        public final float downloadMbps;
        public final float pingMs;
        public final float jitterMs;
        public final int successfulPings;
        public final int successfulDownloads;
        public final boolean successful;
        public final boolean reliable;

        Result(float downloadMbps, float pingMs, float jitterMs,
               int successfulPings, int successfulDownloads, boolean successful, boolean reliable) {
            this.downloadMbps = downloadMbps;
            this.pingMs = pingMs;
            this.jitterMs = jitterMs;
            this.successfulPings = successfulPings;
            this.successfulDownloads = successfulDownloads;
            this.successful = successful;
            this.reliable = reliable;
        }
    }

    private SpeedSamplePolicy() {
    }

    /**
     * Example: pings 20, 25, 30, 200 with requestedPings 10 keep 20, 25, 30, giving ping 25,
     * jitter 5 and successfulPings 3. That is successful if a download survived, but not reliable,
     * since 3 * 2 < 10.
     */
    public static Result aggregate(List<Long> pingMillis, List<Float> downloadMbps,
                                   boolean completedNormally, int requestedPings) {
        List<Long> pings = withoutPingOutliers(pingMillis);
        List<Float> downloads = withoutDownloadOutliers(downloadMbps);
        float ping = averageLong(pings);
        float download = averageFloat(downloads);
        float jitter = jitter(pings);
        // An empty ping list averages to -1 and an empty download list to 0, so either missing
        // kind makes the run unsuccessful.
        boolean successful = completedNormally && ping > 0f && download > 0f;
        // A request of zero or fewer pings is treated as one, so one kept ping is then enough for
        // reliability.
        int target = Math.max(1, requestedPings);
        boolean reliable = successful && pings.size() * 2 >= target;
        return new Result(download, ping, jitter, pings.size(), downloads.size(), successful, reliable);
    }

    private static List<Long> withoutPingOutliers(List<Long> values) {
        ArrayList<Long> valid = new ArrayList<Long>();
        if (values != null) {
            for (Long value : values) {
                if (value != null && value > 0L) valid.add(value);
            }
        }
        return keepNearMedian(valid);
    }

    private static List<Float> withoutDownloadOutliers(List<Float> values) {
        ArrayList<Float> valid = new ArrayList<Float>();
        if (values != null) {
            for (Float value : values) {
                if (value != null && value > 0f) valid.add(value);
            }
        }
        return keepNearMedian(valid);
    }

    /**
     * Lists under three items pass through unchanged, since a median of one or two values says
     * little. For even sizes the upper of the two middle values is used. The loop walks the
     * unsorted input so the kept values keep their arrival order, which jitter() relies on.
     */
    private static <T extends Number & Comparable<T>> List<T> keepNearMedian(List<T> values) {
        if (values.size() < 3) return values;
        ArrayList<T> sorted = new ArrayList<T>(values);
        Collections.sort(sorted);
        double median = sorted.get(sorted.size() / 2).doubleValue();
        if (median <= 0d) return values;
        // Example: median 30 keeps samples from 10 to 90 inclusive.
        double low = median / 3d;
        double high = median * 3d;
        ArrayList<T> kept = new ArrayList<T>();
        for (T value : values) {
            double sample = value.doubleValue();
            if (sample >= low && sample <= high) kept.add(value);
        }
        return kept.isEmpty() ? values : kept;
    }

    /**
     * Returns -1 on empty so the caller's ping > 0 test fails.
     */
    private static float averageLong(List<Long> values) {
        if (values.isEmpty()) return -1f;
        float sum = 0f;
        for (long value : values) sum += value;
        return sum / values.size();
    }

    private static float averageFloat(List<Float> values) {
        if (values.isEmpty()) return 0f;
        float sum = 0f;
        for (float value : values) sum += value;
        return sum / values.size();
    }

    /**
     * Mean absolute difference between consecutive pings, e.g. 20, 30, 25 gives (10 + 5) / 2 =
     * 7.5; fewer than two pings give 0.
     */
    private static float jitter(List<Long> successfulPings) {
        if (successfulPings.size() < 2) return 0f;
        float sum = 0f;
        for (int i = 1; i < successfulPings.size(); i++) {
            sum += Math.abs(successfulPings.get(i) - successfulPings.get(i - 1));
        }
        return sum / (successfulPings.size() - 1);
    }
}
