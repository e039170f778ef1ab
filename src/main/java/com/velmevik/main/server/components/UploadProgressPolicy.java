package com.velmevik.main.server.components;

/**
 * Pure math for a file-upload progress bar: clamp the bytes written to the declared length and
 * turn the pair into a 0..100 percentage.
 */
public final class UploadProgressPolicy {
    private UploadProgressPolicy() {}

    /**
     * Bytes to report as sent: {@code bytesWritten} clamped to {@code contentLength}
     * ({@code bytesWritten} unclamped if {@code contentLength} is negative; 0 if nothing was written).
     */
    public static long sent(long bytesWritten, long contentLength) {
        if (bytesWritten <= 0) return 0;
        if (contentLength < 0) return bytesWritten;
        return Math.min(bytesWritten, contentLength);
    }

    /**
     * Whole-number percentage of {@code bytesWritten} within {@code contentLength}, clamped to
     * 0..100. Returns 0 when the length is non-positive (avoid divide-by-zero).
     */
    public static int percent(long bytesWritten, long contentLength) {
        if (contentLength <= 0) return 0;
        // Integer division truncates, so 512 of 2048 gives 25 and 2047 of 2048 gives 99. Because
        // sent() clamps to the length, the value cannot exceed 100.
        long percent = (sent(bytesWritten, contentLength) * 100) / contentLength;
        return (int) Math.max(0, Math.min(100, percent));
    }
}
