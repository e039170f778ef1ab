/*
 * Checks a full set of speed test settings at once and throws IllegalArgumentException naming the
 * first setting that is out of range. Counts, chunk sizes and maximum durations must be at least
 * 1, delays and grace times at least 0. The mode, distance unit and test order strings must come
 * from fixed sets.
 */
package com.velmevik.main.speedtest.core.config;

/**
 * Validation rules for speed test settings.
 */
public final class SpeedtestConfigPolicy {

    private SpeedtestConfigPolicy() {
    }

    /**
     * Checks run in parameter order, so only the first failure is reported. Null strings are not
     * checked and fail with a NullPointerException at their equals call.
     */
    public static void validate(int downloadChunkKiB, int uploadChunkKiB,
                                int downloadStreams, int uploadStreams,
                                int downloadStartDelayMs, int uploadStartDelayMs,
                                double downloadGraceSeconds, double uploadGraceSeconds,
                                String errorHandlingMode,
                                int downloadMaxSeconds, int uploadMaxSeconds,
                                int pingCount, double overheadCompensationFactor,
                                String distanceUnit, String testOrder) {
        atLeastOne(downloadChunkKiB, "dl_ckSize");
        atLeastOne(uploadChunkKiB, "ul_ckSize");
        atLeastOne(downloadStreams, "dl_parallelStreams");
        atLeastOne(uploadStreams, "ul_parallelStreams");
        atLeastZero(downloadStartDelayMs, "dl_streamDelay");
        atLeastZero(uploadStartDelayMs, "ul_streamDelay");
        atLeastZero(downloadGraceSeconds, "dl_graceTime");
        atLeastZero(uploadGraceSeconds, "ul_graceTime");
        // Matching is exact and case-sensitive.
        if (!(errorHandlingMode.equals("fail")
                || errorHandlingMode.equals("attempt-restart")
                || errorHandlingMode.equals("must-restart"))) {
            throw new IllegalArgumentException(
                    "errorHandlingMode must be fail, attempt-restart, or must-restart");
        }
        atLeastOne(downloadMaxSeconds, "time_dl_max");
        atLeastOne(uploadMaxSeconds, "time_ul_max");
        atLeastOne(pingCount, "count_ping");
        // A factor of exactly 1 is accepted.
        if (overheadCompensationFactor < 1d) {
            throw new IllegalArgumentException("overheadCompensationFactor must be at least 1");
        }
        if (!(distanceUnit.equals("no") || distanceUnit.equals("km") || distanceUnit.equals("mi"))) {
            throw new IllegalArgumentException("getIP_distance must be no, km or miles");
        }
        // Each character is checked alone, so an empty order and repeated phases both pass.
        for (char phase : testOrder.toCharArray()) {
            if (!(phase == 'I' || phase == 'P' || phase == 'D' || phase == 'U' || phase == '_')) {
                throw new IllegalArgumentException("test_order can only contain characters I, P, D, U, _");
            }
        }
    }

    /** Unknown JSON keys are ignored. */
    public static boolean ignoresUnknownJsonKeys() {
        // Constant answer; nothing in this class reads JSON.
        return true;
    }

    private static void atLeastOne(int value, String name) {
        if (value < 1) {
            throw new IllegalArgumentException(name + " must be at least 1");
        }
    }

    /**
     * The int and double overloads share one message format, so callers pick by argument type
     * only.
     */
    private static void atLeastZero(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must be at least 0");
        }
    }

    private static void atLeastZero(double value, String name) {
        if (value < 0d) {
            throw new IllegalArgumentException(name + " must be at least 0");
        }
    }
}
