package com.velmevik.main.speedtest;

import com.velmevik.main.dto.SpeedTestResItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Decides how measured servers are ordered and what counts as a failure.
 *
 * <p>Rules:
 * <ol>
 *   <li>A server with non-positive download OR ping is FAILED → worst group, whatever else
 *       it "measured".</li>
 *   <li>Usable servers are ranked by download CAPPED at {@code ENOUGH_MBPS} — ping only once
 *       download is a tie, then jitter.</li>
 *   <li>{@code tier()} buckets a server by the resolution it can carry, with stricter thresholds
 *       for MPEG streams.</li>
 * </ol>
 */
public final class ServerRanking {

    /** Download mbps above this is treated as "no difference". */
    public static final float ENOUGH_MBPS = 50f;
    /**
     * Width of the bands within which capped speeds count as equal.
     */
    public static final float SPEED_TOLERANCE_MBPS = 1f;

    // Tier floors: what a server must sustain to be worth recommending for each resolution.
    public static final float MBPS_SD = 2.5f;
    public static final float MBPS_720 = 5f;
    public static final float MBPS_1080 = 10f;
    public static final float MBPS_4K = 25f;

    public static final float PING_BAD_MS = 250f;

    public static final float JITTER_BAD_MS = 60f;

    public static final int TIER_DOWN = 0;
    public static final int TIER_POOR = 1;
    public static final int TIER_SD = 2;
    public static final int TIER_720 = 3;
    public static final int TIER_1080 = 4;
    public static final int TIER_4K = 5;

    // The bar is stricter for MPEG streams.
    private static final float MPEG_SPEED_FACTOR = 1.3f;
    private static final float MPEG_JITTER_FACTOR = 0.5f;         // halve the jitter tolerance

    private ServerRanking() {}

    public static boolean isAvailable(SpeedTestResItem r) {
        return r != null && r.getDownload() > 0f && r.getPing() > 0f;
    }

    /**
     * @param mpegLive true to apply the stricter MPEG thresholds.
     */
    public static int tier(SpeedTestResItem r, boolean mpegLive) {
        if (!isAvailable(r)) return TIER_DOWN;

        // Example for MPEG: 4K needs 25 × 1.3 = 32.5 Mbps and SD needs 3.25, while jitter must
        // stay at or below 30 ms.
        float speedF = mpegLive ? MPEG_SPEED_FACTOR : 1f;
        float jitterMax = JITTER_BAD_MS * (mpegLive ? MPEG_JITTER_FACTOR : 1f);
        // Latency and jitter outrank speed, so even 100 Mbps with a 300 ms ping is POOR.
        if (r.getPing() > PING_BAD_MS || r.getJitter() > jitterMax) return TIER_POOR;
        float mps = r.getDownload();
        if (mps >= MBPS_4K * speedF) return TIER_4K;
        if (mps >= MBPS_1080 * speedF) return TIER_1080;
        if (mps >= MBPS_720 * speedF) return TIER_720;
        if (mps >= MBPS_SD * speedF) return TIER_SD;

        // Usable but below the SD floor.
        return TIER_POOR;
    }

    /**
     * Download is compared on its CAPPED value (speeds in the same {@code SPEED_TOLERANCE_MBPS}
     * wide band are ties) — only then ping, then jitter.
     */
    public static final Comparator<SpeedTestResItem> COMPARATOR = (a, b) -> {
        boolean aOk = isAvailable(a);
        boolean bOk = isAvailable(b);
        if (aOk != bOk) return aOk ? -1 : 1;
        // Two failed servers compare equal, and Collections.sort is stable, so they keep their
        // input order at the end.
        if (!aOk) return 0;
        int speedCompare = Double.compare(speedBand(b), speedBand(a));
        // Example: 80 and 60 Mbps both cap to 50 and tie, so ping decides. 10.5 against 10 also
        // ties.
        if (speedCompare != 0) return speedCompare;
        int pingCompare = Float.compare(a.getPing(), b.getPing());
        if (pingCompare != 0) return pingCompare;
        return Float.compare(a.getJitter(), b.getJitter());
    };

    private static float cappedSpeed(SpeedTestResItem item) {
        return Math.min(item.getDownload(), ENOUGH_MBPS);
    }

    private static double speedBand(SpeedTestResItem item) {
        return Math.floor(cappedSpeed(item) / SPEED_TOLERANCE_MBPS);
    }

    public static void sort(List<SpeedTestResItem> items) {
        if (items == null || items.isEmpty()) return;
        Collections.sort(items, COMPARATOR);
    }

    /** Best USABLE server, or null if nothing succeeded (never a failed server — see
     *  {@link #isAvailable}). */
    public static SpeedTestResItem best(List<SpeedTestResItem> items) {
        if (items == null || items.isEmpty()) return null;
        // Sorts a copy, so the caller's list keeps its order.
        List<SpeedTestResItem> copy = new ArrayList<>(items);
        Collections.sort(copy, COMPARATOR);
        SpeedTestResItem top = copy.get(0);
        // Failed servers sort last, so a failed top means every server failed.
        return isAvailable(top) ? top : null;
    }

    /** "server · download · ping · jitter" value line for a server row, with the locale pinned. */
    public static String describe(SpeedTestResItem r) {
        if (r == null) return "null";
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale.
        return String.format(Locale.ENGLISH, "%s · %.1f Mbps · %.0f ms · %.0f ms",
                r.getServer(), r.getDownload(), r.getPing(), r.getJitter());
    }
}
