/*
 * Serves bytes from a TimeshiftRing that a RingResolver looks up for each URI. open() reads the
 * optional query parameters "t" (target time) and "o" (stream offset) and opens a ring reader at
 * the requested position. Reads are then capped by the requested length, or left uncapped when the
 * length is unset. The reader, URI and remaining count are set together on open and reset together
 * on close. The default Factory resolves rings through TimeshiftRuntime with a 5000 ms read
 * timeout.
 */
package com.velmevik.main.player.timeshift;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;

@UnstableApi
public final class TimeshiftRingDataSource implements DataSource {

    @FunctionalInterface
    public interface RingResolver {
        @Nullable
        TimeshiftRing resolve(Uri uri);
    }

    private final RingResolver resolver;
    private final long readTimeoutMs;

    @Nullable
    private TimeshiftRing.Reader reader;

    @Nullable
    private Uri openedUri;

    /**
     * Bytes still allowed for this open; C.LENGTH_UNSET means unbounded, and 0 means exhausted or
     * closed.
     */
    private long bytesRemaining;

    TimeshiftRingDataSource(RingResolver resolver, long readTimeoutMs) {
        this.resolver = resolver;
        this.readTimeoutMs = readTimeoutMs;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Transfer listeners are not notified for this source.
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Drops any reader left over from an earlier open before resolving the new ring.
        close();
        Uri uri = dataSpec.uri;
        TimeshiftRing ring = resolver.resolve(uri);
        if (ring == null) throw new IOException("Timeshift ring session is not attached: " + uri);
        // For a URI ending in "?t=120000&o=4096", targetMs is 120000 and targetOffset is 4096; an
        // absent or empty parameter gives null.
        Long targetMs = parseLong(uri, "t");
        Long targetOffset = parseLong(uri, "o");
        return openResolved(ring, targetMs, targetOffset, dataSpec.position, dataSpec.length, uri);
    }

    long openResolved(TimeshiftRing ring, @Nullable Long targetMs, long position, long requestedLength, Uri uri) {
        // Passes a null stream offset, so this overload always opens the reader by target time.
        return openResolved(ring, targetMs, null, position, requestedLength, uri);
    }

    long openResolved(
            TimeshiftRing ring,
            @Nullable Long targetMs,
            @Nullable Long targetStreamOffset,
            long position,
            long requestedLength,
            Uri uri
    ) {
        // Bad arguments raise IllegalArgumentException rather than IOException.
        if (position < 0) throw new IllegalArgumentException("position < 0");
        if (requestedLength < 0 && requestedLength != C.LENGTH_UNSET) {
            throw new IllegalArgumentException("invalid requestedLength");
        }
        if (targetStreamOffset != null && targetStreamOffset < 0) {
            throw new IllegalArgumentException("targetStreamOffset < 0");
        }

        // A given stream offset takes precedence, and targetMs is then ignored.
        reader = targetStreamOffset == null
                ? ring.openReader(targetMs, position, readTimeoutMs)
                : ring.openReaderAtOffset(targetStreamOffset, position, readTimeoutMs);
        bytesRemaining = requestedLength;
        openedUri = uri;
        // Returns the requested length unchanged, so C.LENGTH_UNSET reports an unknown length to
        // the caller.
        return requestedLength;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        TimeshiftRing.Reader current = reader;
        if (current == null) throw new IOException("Timeshift DataSource is not open");
        // A zero-length request returns 0 before the end-of-input check.
        if (readLength == 0) return 0;
        if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;

        // With 100 bytes remaining and readLength 4096, limit is 100; the int cast is safe because
        // the minimum never exceeds readLength.
        int limit = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(readLength, bytesRemaining);
        int read = current.read(buffer, offset, limit);
        // Only positive counts are subtracted; other results from the reader pass through and
        // leave the count unchanged.
        if (read > 0 && bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read;
        return read;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return openedUri;
    }

    @Override
    public void close() {
        TimeshiftRing.Reader current = reader;
        // Fields are cleared before the reader is closed, so the source counts as closed even if
        // that close fails.
        reader = null;
        openedUri = null;
        bytesRemaining = 0;
        if (current != null) current.close();
    }

    private static Long parseLong(Uri uri, String name) throws IOException {
        String value = uri.getQueryParameter(name);
        if (value == null || value.isEmpty()) return null;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException error) {
            throw new IOException("Invalid timeshift target " + name + ": " + value, error);
        }
    }

    public static final class Factory implements DataSource.Factory {
        private final RingResolver resolver;
        private final long readTimeoutMs;

        public Factory() {
            this(TimeshiftRuntime::resolveRing, 5_000L);
        }

        public Factory(RingResolver resolver, long readTimeoutMs) {
            // A negative timeout is rejected; zero is accepted.
            if (readTimeoutMs < 0) throw new IllegalArgumentException("readTimeoutMs < 0");
            this.resolver = resolver;
            this.readTimeoutMs = readTimeoutMs;
        }

        @Override
        public DataSource createDataSource() {
            return new TimeshiftRingDataSource(resolver, readTimeoutMs);
        }
    }
}
