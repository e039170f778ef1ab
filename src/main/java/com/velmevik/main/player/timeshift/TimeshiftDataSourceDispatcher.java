/*
 * Routes each open() to a fresh DataSource made by one of two factories, picked by the URI scheme:
 * the timeshift scheme goes to the timeshift factory and every other scheme goes to the upstream
 * factory. Transfer listeners are kept in a list and attached again to each new delegate. The
 * delegate exists from open until close, and read, getUri and getResponseHeaders forward to it.
 * The nested Factory builds one dispatcher per call, each holding the same pair of factories.
 */
package com.velmevik.main.player.timeshift;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@UnstableApi
public final class TimeshiftDataSourceDispatcher implements DataSource {

    public static final String SCHEME = "anyplayer2-timeshift";

    public static boolean isTimeshiftUri(Uri uri) {
        return uri != null && SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isTimeshiftUrl(String url) {
        // Compares the first SCHEME.length() + 3 characters, ignoring case, so the "://" separator
        // is part of the check; a string shorter than that yields false.
        return url != null && url.regionMatches(true, 0, SCHEME + "://", 0, SCHEME.length() + 3);
    }

    public static DataSource.Factory selectFactory(
            String scheme,
            DataSource.Factory upstreamFactory,
            DataSource.Factory timeshiftFactory
    ) {
        // equalsIgnoreCase returns false for a null scheme, so a URI with no scheme goes to the
        // upstream factory.
        return SCHEME.equalsIgnoreCase(scheme) ? timeshiftFactory : upstreamFactory;
    }

    private final DataSource.Factory upstreamFactory;
    private final DataSource.Factory timeshiftFactory;
    /**
     * Every listener added over the dispatcher's lifetime; open() attaches all of them to each new
     * delegate.
     */
    private final List<TransferListener> listeners = new ArrayList<>();
    private DataSource delegate;

    public TimeshiftDataSourceDispatcher(
            DataSource.Factory upstreamFactory,
            DataSource.Factory timeshiftFactory
    ) {
        this.upstreamFactory = upstreamFactory;
        this.timeshiftFactory = timeshiftFactory;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        listeners.add(transferListener);
        // Also attaches to a delegate that is already open, so a listener added after open() still
        // sees its transfers.
        if (delegate != null) delegate.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Releases the previous delegate when open() is called again without close(); if that
        // close throws, the delegate is still cleared and the exception leaves open().
        if (delegate != null) close();

        delegate = selectFactory(dataSpec.uri.getScheme(), upstreamFactory, timeshiftFactory).createDataSource();
        // Listeners are attached before delegate.open so the delegate can report the start of the
        // transfer made during open.
        for (TransferListener listener : listeners) delegate.addTransferListener(listener);
        return delegate.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (delegate == null) throw new IOException("DataSource is not open");
        return delegate.read(buffer, offset, readLength);
    }

    @Nullable
    @Override
    public Uri getUri() {
        return delegate == null ? null : delegate.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return delegate == null ? DataSource.super.getResponseHeaders() : delegate.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        if (delegate == null) return;
        try {
            delegate.close();
        } finally {
            // Cleared in finally so that a failed close leaves no stale delegate; a later read
            // then throws "not open".
            delegate = null;
        }
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstreamFactory;
        private final DataSource.Factory timeshiftFactory;

        public Factory(
                DataSource.Factory upstreamFactory,
                DataSource.Factory timeshiftFactory
        ) {
            this.upstreamFactory = upstreamFactory;
            this.timeshiftFactory = timeshiftFactory;
        }

        @Override
        public DataSource createDataSource() {
            return new TimeshiftDataSourceDispatcher(upstreamFactory, timeshiftFactory);
        }
    }
}
