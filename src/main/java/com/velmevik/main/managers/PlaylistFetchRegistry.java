/*
 * Tracks at most one playlist fetch at a time, pairing a numeric id with the import-gate request
 * it owns and the callbacks waiting on it. start either joins the running fetch or supersedes it
 * and begins a new one. cancel, finish and terminalIfInactive end the active fetch, each returning
 * a Terminal that carries a copy of the callbacks so the caller can notify them outside the lock.
 * Every non-private method is synchronized on the registry, and id 0 means no fetch is active
 * because ids start at 1. Gate calls go to the injected gate when one was given and to
 * PlaylistImportGate's static methods otherwise.
 */
package com.velmevik.main.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PlaylistFetchRegistry {
    private final PlaylistImportGate gate;
    /**
     * Holds a list for the active id only: start puts it, and takeTerminalLocked removes it while
     * clearing the active fields, so the join path can call get without a null check.
     */
    private final Map<Long, List<ChannelsManager.FetchCallback>> callbacks = new HashMap<>();
    /**
     * Incremented before use, so the first id is 1 and 0 stays free to mean no active fetch.
     */
    private long nextRequestId;
    private long activeRequestId;
    private PlaylistImportGate.Request activeRequest;
    private PlaylistImportGate.Source activeSource;
    /**
     * Runs just before an active fetch is superseded, while the registry lock is held.
     */
    private final Runnable beforeSupersede;

    PlaylistFetchRegistry() { this((PlaylistImportGate) null, (Runnable) null); }
    PlaylistFetchRegistry(PlaylistImportGate gate) { this(gate, null); }
    PlaylistFetchRegistry(PlaylistImportGate gate, Runnable beforeSupersede) {
        this.gate = gate;
        this.beforeSupersede = beforeSupersede;
    }

    synchronized Started start(PlaylistImportGate.Source source, long deadlineMs,
            PlaylistImportGate.CommitAction commitAction, ChannelsManager.FetchCallback callback) {
        // Joining adds the callback to the running fetch and returns its existing request, with
        // joined set and nothing superseded.
        if (canJoin(source, deadlineMs, commitAction)) {
            if (callback != null) callbacks.get(activeRequestId).add(callback);
            return new Started(activeRequestId, activeRequest, true, null);
        }
        // The old fetch is ended before the new one begins; its Terminal reports success only when
        // the gate answers TRUE, meaning the old request had already committed.
        if (activeRequestId != 0L && beforeSupersede != null) beforeSupersede.run();
        Terminal superseded = activeRequestId == 0L ? null
                : takeTerminalLocked(activeRequestId, false, null, null, true);
        long id = ++nextRequestId;
        // The owner tag is unique per fetch, for example channels:7 for the seventh id handed out.
        PlaylistImportGate.Request request = begin(source, "channels:" + id, deadlineMs, commitAction);
        activeRequestId = id;
        activeSource = source;
        activeRequest = request;
        List<ChannelsManager.FetchCallback> list = new ArrayList<>();
        if (callback != null) list.add(callback);
        callbacks.put(id, list);
        return new Started(id, request, false, superseded);
    }

    /**
     * Removes the callback only from that id's list; an ended id or an unknown callback is a
     * no-op, and the fetch keeps running either way.
     */
    synchronized void removeCallback(long requestId, ChannelsManager.FetchCallback callback) {
        if (callback == null) return;
        List<ChannelsManager.FetchCallback> list = callbacks.get(requestId);
        if (list != null) list.remove(callback);
    }

    synchronized Terminal cancel(long requestId) {
        return cancel(requestId, null);
    }

    synchronized Terminal cancel(long requestId, Runnable terminalEffects) {
        if (requestId == 0L || requestId != activeRequestId) return null;
        // The fetch ends here only when the gate answers FALSE; a TRUE or null answer leaves it
        // active and returns null, so a committed import is not torn down.
        if (activeRequest != null && Boolean.FALSE.equals(cancelOrObserveCommitted(activeRequest))) {
            runTerminalEffects(terminalEffects);
            return takeTerminalLocked(requestId, false, null, null, false);
        }
        return null;
    }

    synchronized Terminal finish(long requestId, boolean success, String title, String text) {
        return finish(requestId, success, title, text, null);
    }

    synchronized Terminal finish(long requestId, boolean success, String title, String text,
            Runnable terminalEffects) {
        // A stale or zero id returns null without running the effects; the effects run under the
        // lock, before the active fields are cleared.
        if (requestId == 0L || requestId != activeRequestId) return null;
        runTerminalEffects(terminalEffects);
        return takeTerminalLocked(requestId, success, title, text, false);
    }

    synchronized boolean isActive(long requestId) {
        return requestId != 0L && requestId == activeRequestId && activeRequest != null && isCurrent(activeRequest);
    }

    synchronized boolean canRetry(long requestId) {
        // Unlike isActive, this is false once the gate reports the request committed.
        return requestId != 0L && requestId == activeRequestId && activeRequest != null && !isCommitted(activeRequest)
                && isCurrent(activeRequest);
    }

    synchronized Terminal terminalIfInactive(long requestId) {
        return terminalIfInactive(requestId, null);
    }

    synchronized Terminal terminalIfInactive(long requestId, Runnable terminalEffects) {
        // Ends a fetch that the registry still lists but the gate no longer treats as current;
        // while it is current, or for any other id, this returns null.
        if (requestId == 0L || requestId != activeRequestId || activeRequest == null || isCurrent(activeRequest)) {
            return null;
        }
        runTerminalEffects(terminalEffects);
        return takeTerminalLocked(requestId, false, null, null, false);
    }

    private boolean canJoin(PlaylistImportGate.Source source, long deadlineMs,
            PlaylistImportGate.CommitAction commitAction) {
        // Joining needs the same source, an active request that accepts a regular refresh with
        // this deadline, no commit action of its own, and a request the gate still treats as
        // current.
        return activeRequestId != 0L && source.equals(activeSource) && activeRequest != null
                && activeRequest.canJoinRegularRefresh(deadlineMs)
                && commitAction == null && isCurrent(activeRequest);
    }

    /**
     * Called with the lock held. With supersede set, the success flag passed in is replaced by the
     * gate's answer: TRUE becomes success, FALSE or null becomes failure. A missing callback list
     * yields an empty one.
     */
    private Terminal takeTerminalLocked(long requestId, boolean success, String title, String text,
            boolean supersede) {
        PlaylistImportGate.Request request = activeRequest;
        if (supersede && request != null) {
            Boolean result = cancelOrObserveCommitted(request);
            success = Boolean.TRUE.equals(result);
        }
        if (request != null) finishOwner(request);
        activeRequestId = 0L; activeSource = null; activeRequest = null;
        List<ChannelsManager.FetchCallback> list = callbacks.remove(requestId);
        return new Terminal(requestId, success, title, text,
                list == null ? new ArrayList<>() : new ArrayList<>(list));
    }

    private static void runTerminalEffects(Runnable terminalEffects) {
        if (terminalEffects != null) terminalEffects.run();
    }
    private PlaylistImportGate.Request begin(PlaylistImportGate.Source source, String owner, long deadlineMs,
            PlaylistImportGate.CommitAction commitAction) {
        // Uses the injected gate when present and the static PlaylistImportGate methods otherwise;
        // the helpers below follow the same rule.
        return gate == null
                ? PlaylistImportGate.begin(source, owner, deadlineMs, commitAction)
                : gate.start(source, owner, deadlineMs, commitAction);
    }
    private Boolean cancelOrObserveCommitted(PlaylistImportGate.Request request) {
        return gate == null ? PlaylistImportGate.cancelOrObserveCommittedProduction(request)
                : gate.cancelOrObserveCommitted(request);
    }
    private boolean isCommitted(PlaylistImportGate.Request request) {
        return gate == null ? PlaylistImportGate.isCommittedProduction(request) : gate.isCommitted(request);
    }
    private boolean isCurrent(PlaylistImportGate.Request request) {
        return gate == null ? PlaylistImportGate.isCurrentProduction(request) : gate.isCurrent(request);
    }
    private void finishOwner(PlaylistImportGate.Request request) {
        if (gate == null) PlaylistImportGate.finishProduction(request); else gate.finish(request);
    }

    /**
     * When joined is true, request is the fetch already running and superseded is null; otherwise
     * superseded holds the Terminal of the replaced fetch, or null when none was active.
     */
    static final class Started {
        final long requestId;
        final PlaylistImportGate.Request request;
        final boolean joined;
        final Terminal superseded;
        Started(long requestId, PlaylistImportGate.Request request, boolean joined,
                Terminal superseded) {
            this.requestId = requestId; this.request = request; this.joined = joined;
            this.superseded = superseded;
        }
    }

    static final class Terminal {
        final long requestId;
        final boolean success;
        final String title;
        final String text;
        /**
         * A fresh list, so the caller can iterate it outside the registry lock while the registry
         * changes.
         */
        final List<ChannelsManager.FetchCallback> callbacks;
        Terminal(long requestId, boolean success, String title, String text,
                List<ChannelsManager.FetchCallback> callbacks) {
            this.requestId = requestId; this.success = success; this.title = title;
            this.text = text; this.callbacks = callbacks;
        }
    }
}
