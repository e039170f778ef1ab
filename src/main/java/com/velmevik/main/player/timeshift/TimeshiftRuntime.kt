package com.velmevik.main.player.timeshift

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import com.velmevik.main.L
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Process-wide owner of the single live-TV time-shift session.
 *
 * Only the current channel's session is accessible. Entering another channel
 * stops the previous recorder before a new one is started.
 *
 * Orphaned session directories are collected on a background thread, and a
 * recorder that has written no bytes never becomes a time-shift decision.
 */
object TimeshiftRuntime {

    private const val LOG_TAG = "Timeshift"

    private data class ActiveSession(
            val channelId: Int,
            val token: Long,
            val ring: TimeshiftRing,
            val recorder: TimeshiftRecorder,
            val startup: StartupSignal
    )

    /** Monotonic session token source; advanced only under the runtime monitor. */
    private var sessionTokenCounter = 0L

    /**
     * Tokens start at 1, so the -1 sentinel returned by the token lookups never matches a real
     * session.
     */
    private fun nextSessionToken(): Long {
        sessionTokenCounter += 1
        return sessionTokenCounter
    }

    /**
     * A recorder admission remains valid only while the matching user request
     * is still active. It is checked before a recorder is started and again
     * after the startup wait, so an old channel cannot claim a later session.
     */
    fun interface PlaybackOwnership {
        fun isStillWanted(): Boolean
    }

    @Volatile
    private var startupMemory: TimeshiftPolicy.DeviceMemory? = null
    @Volatile
    private var memoryProbe: (() -> TimeshiftPolicy.DeviceMemory)? = null
    @Volatile
    private var runtimeDirectory: File? = null
    @Volatile
    private var byteSourceFactory: ((String, TimeshiftRing, ReconnectInterval) ->
            TimeshiftRecorder.TimeshiftByteSource)? = null
    @Volatile
    private var session: ActiveSession? = null
    @Volatile
    private var ringFactory: ((TimeshiftPolicy.DeviceMemory) -> TimeshiftRing)? = null
    @Volatile
    private var startupTimeoutMs = DEFAULT_STARTUP_TIMEOUT_MS
    @Volatile
    internal var logger: (String) -> Unit = { message: String ->
        android.util.Log.w(LOG_TAG, message)
    }

    /** Pairs a transport lookup with the release action run on close. */
    class NetworkTransportOwner(
        val transports: (String) -> TimeshiftNetworkSource.Transport,
        private val release: Runnable
    ) : AutoCloseable {
        override fun close() {
            release.run()
        }
    }

    interface NetworkTransportOwnerFactory {
        /** Returns a new owner for one byte source. */
        fun get(): NetworkTransportOwner
    }

    /** Supplies the URL used for network reconnect attempts. */
    interface ReconnectUrlProvider {
        fun get(): String
    }

    /**
     * A stream that never produces a byte is not eligible for time-shift.
     * The wait is outside the runtime monitor so channel changes can always
     * supersede slow connection attempts.
     */
    private class StartupSignal {
        /**
         * Both flags are volatile because they are read after the wait without holding this
         * signal's monitor.
         */
        @Volatile
        var ready: Boolean = false
            private set

        @Volatile
        var stopped: Boolean = false
            private set

        private val monitor = Object()

        fun onBytes() {
            synchronized(monitor) {
                ready = true
                monitor.notifyAll()
            }
        }

        fun onStopped() {
            synchronized(monitor) {
                stopped = true
                monitor.notifyAll()
            }
        }

        fun await(timeoutMs: Long) {
            val deadlineNanos = System.nanoTime() +
                    TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            synchronized(monitor) {
                while (!ready && !stopped) {
                    val remainingNanos = deadlineNanos - System.nanoTime()
                    if (remainingNanos <= 0L) {
                        return
                    }
                    // Rounding up to one millisecond matters because wait(0) would block with no
                    // timeout. For example, 0.4 ms left converts to 0 ms and would otherwise hang
                    // until notified.
                    val remainingMillis = TimeUnit.NANOSECONDS
                            .toMillis(remainingNanos)
                            .coerceAtLeast(1L)
                    try {
                        monitor.wait(remainingMillis)
                    } catch (_: InterruptedException) {
                        // The interrupt flag is restored so the caller's thread still observes it.
                        // Returning early lets the caller re-validate and fall back to the direct
                        // URL.
                        Thread.currentThread().interrupt()
                        return
                    }
                }
            }
        }
    }

    /**
     * Channels whose recorder refused the stream. A refusal is cleared when
     * the user navigates to that channel again.
     */
    private val refusedChannels = HashSet<Int>()

    /** Last channel selected through [attachOrPassThrough], even before start. */
    @Volatile
    private var lastAttemptedChannelId: Int? = null
    /** Bytes read by the active recorder, or -1 when the player's own counter applies. */
    @Volatile
    private var recorderReadBytes = -1L

    /**
     * Disconnect/backoff state is allocated per channel and survives channel
     * changes, so rapid zapping between dead channels does not reset it.
     */
    private val reconnectIntervals = HashMap<Int, ReconnectInterval>()

    @JvmStatic
    fun networkTransportOwner(
        transports: (String) -> TimeshiftNetworkSource.Transport,
        release: Runnable
    ): NetworkTransportOwner = NetworkTransportOwner(transports, release)

    /** Creates the recorder for a new session and wires its callbacks to [startup]. */
    private fun createRecorderForSession(
        ring: TimeshiftRing,
        channelId: Int,
        startup: StartupSignal
    ): TimeshiftRecorder {
        // The refusal callback must name the exact recorder being built, so the variable is
        // declared before construction and captured by the lambda. The callback only runs after
        // construction, once start is called.
        lateinit var recorder: TimeshiftRecorder
        recorder = TimeshiftRecorder(
            ring = ring,
            memoryBudgetProvider = { ringHeldBytes -> currentMemoryBudgetBytes(ringHeldBytes) },
            onDataActivity = { bytes -> publishRecorderReadBytes(bytes) },
            onBytesFlowing = { startup.onBytes() },
            onStreamRefused = { onChannelRefused(channelId, recorder) },
            onStreamCompleted = { startup.onStopped() }
        )
        return recorder
    }

    /**
     * Returns [directPlayerBytes] during the normal direct-play case, or the
     * recorder's observed bytes once one has been published.
     */
    @JvmStatic
    fun readBytesOr(directPlayerBytes: Long): Long =
            if (recorderReadBytes >= 0L) recorderReadBytes else directPlayerBytes

    /** Publishes the active recorder's read byte count. */
    @JvmStatic
    fun publishRecorderReadBytes(bytes: Long) {
        recorderReadBytes = bytes
    }

    @JvmStatic
    fun clearRecorderReadBytes() {
        recorderReadBytes = -1L
    }

    /**
     * Returns an anyplayer2-timeshift:// locator when a recorder for
     * [channelId] is running and has received data, otherwise [url] itself.
     * A later request for the same channel reuses its running recorder; a
     * request for another channel stops the current one first.
     */
    @JvmStatic
    fun attachOrPassThrough(channelId: Int, tvgRec: Int, url: String): String =
        attachOrPassThrough(true, channelId, tvgRec, url, url)

    /** A false flag leaves the current session untouched and never returns a time-shift locator. */
    @JvmStatic
    fun attachOrPassThrough(
        featureEnabled: Boolean,
        channelId: Int,
        tvgRec: Int,
        url: String
    ): String = attachOrPassThrough(featureEnabled, channelId, tvgRec, url, url)

    /** Variant whose playback ownership is always considered current. */
    @JvmStatic
    fun attachOrPassThrough(
        featureEnabled: Boolean,
        channelId: Int,
        tvgRec: Int,
        writerUrl: String,
        directUrl: String
    ): String = attachOrPassThrough(
        featureEnabled,
        channelId,
        tvgRec,
        writerUrl,
        directUrl,
        PlaybackOwnership { true }
    )

    /**
     * The recorder reads [writerUrl]; [directUrl] is returned whenever the
     * ring cannot be used. The wait for the first bytes happens outside the
     * runtime monitor, so channel changes are not blocked by it.
     */
    @JvmStatic
    fun attachOrPassThrough(
        featureEnabled: Boolean,
        channelId: Int,
        tvgRec: Int,
        writerUrl: String,
        directUrl: String,
        stillWanted: PlaybackOwnership
    ): String {
        if (!featureEnabled) {
            return directUrl
        }
        // Before initialize has run there is no memory snapshot, and every request takes the
        // direct URL.
        val deviceMemory = startupMemory ?: return logDecision(directUrl, "флаг выключен")
        val admission = TimeshiftPolicy.admission(true, deviceMemory, tvgRec)
        val memoryRefusal = when {
            !admission.enabled -> "политика: ${admission.reason}"
            !memoryWindowIsUsable(deviceMemory) ->
                "памяти не хватает даже на минуту записи"
            else -> null
        }
        if (memoryRefusal != null) {
            // Ownership is rechecked before stopping, so a superseded request cannot tear down the
            // session of the channel that replaced it.
            synchronized(this) {
                if (!stillWanted.isStillWanted()) {
                    return logDecision(directUrl, "воспроизведение сменилось")
                }
                stopForChannelChangeLocked()
            }
            return logDecision(directUrl, memoryRefusal)
        }

        // A fresh user navigation clears only that channel's refusal. Repeated
        // requests for the same unchanged channel keep it refused.
        val activeSession = synchronized(this) {
            if (!stillWanted.isStillWanted()) {
                return logDecision(directUrl, "воспроизведение сменилось")
            }
            // The last attempted channel is updated even when the request later falls back to the
            // direct URL, so a retry of the same channel counts as unchanged.
            val previousChannelId = lastAttemptedChannelId
            val selectionChanged = previousChannelId != channelId
            lastAttemptedChannelId = channelId
            if (channelId in refusedChannels) {
                if (!selectionChanged) {
                    return logDecision(directUrl, "канал в отказе")
                }
                refusedChannels.remove(channelId)
            }
            val current = session
            // A stopped recorder on the same channel is not reused; it is replaced by a fresh
            // session.
            current?.takeIf { it.channelId == channelId && it.recorder.snapshot().running }
                ?: run {
                    // Without a byte source factory, no session can exist, so any current one is
                    // stopped rather than left serving a channel the user left.
                    val sourceFactory = byteSourceFactory ?: run {
                        stopForChannelChangeLocked()
                        return logDecision(directUrl, "писатель не установлен")
                    }
                    // The previous session is stopped by hand instead of through
                    // stopForChannelChangeLocked, because that would release the ring reused
                    // below.
                    current?.startup?.onStopped()
                    current?.recorder?.onChannelChanged()
                    session = null
                    clearRecorderReadBytes()
                    // The previous session's ring is reused when there is one.
                    val ring = current?.ring ?: (ringFactory ?: ::createRing)(deviceMemory)
                    // Reconnect state is kept per channel.
                    val reconnectInterval = reconnectIntervals.getOrPut(channelId) {
                        ReconnectInterval()
                    }
                    val byteSource = try {
                        sourceFactory(writerUrl, ring, reconnectInterval)
                    } catch (_: Exception) {
                        // The session was already cleared above, so the ring, possibly the
                        // previous session's, has no other holder and is released here.
                        ring.release()
                        return logDecision(directUrl, "писатель не поднялся")
                    }
                    val startup = StartupSignal()
                    val recorder = createRecorderForSession(ring, channelId, startup)
                    // A recorder that fails to start never took the source, so the source and ring
                    // are closed here; close failures are ignored so the direct URL is still
                    // returned.
                    if (!recorder.start(byteSource)) {
                        try {
                            byteSource.close()
                        } catch (_: Exception) {
                        }
                        ring.release()
                        return logDecision(directUrl, "писатель не поднялся")
                    }
                    ActiveSession(
                        channelId,
                        nextSessionToken(),
                        ring,
                        recorder,
                        startup
                    ).also { session = it }
                }
        }
        // The wait ends on first bytes, on stop, on timeout or on interrupt. Every outcome is
        // re-validated under the monitor below.
        activeSession.startup.await(startupTimeoutMs)
        return synchronized(this) {
            if (!stillWanted.isStillWanted()) {
                return logDecision(directUrl, "воспроизведение сменилось")
            }
            val anchor = activeSession.ring.newestWallClockMs
            // Identity comparison rejects a session that a newer request replaced during the
            // unlocked wait, even one for the same channel. An anchor of Long.MIN_VALUE means the
            // ring has no wall-clock position yet.
            if (session === activeSession &&
                activeSession.startup.ready &&
                activeSession.recorder.snapshot().running &&
                activeSession.recorder.snapshot().bytesWritten > 0L &&
                anchor != Long.MIN_VALUE
            ) {
                logDecision(
                    ringUrl(channelId, activeSession.token, anchor),
                    null,
                    channelId,
                    activeSession.token
                )
            } else {
                // Only the session this request created is stopped; a successor session installed
                // meanwhile is left running.
                if (session === activeSession) {
                    stopForChannelChangeLocked()
                }
                logDecision(
                    directUrl,
                    if (activeSession.startup.stopped) {
                        "писатель завершился до первых MPEG-TS данных"
                    } else {
                        "нет MPEG-TS данных за ${startupTimeoutMs} мс"
                    }
                )
            }
        }
    }

    /** Logs the direct-path [reason], or the ring session when [reason] is null, and returns [url]. */
    private fun logDecision(
        url: String,
        reason: String?,
        sessionChannelId: Int? = null,
        sessionToken: Long? = null
    ): String {
        if (reason != null) {
            logger("attachOrPassThrough(): прямой путь: $reason")
        } else {
            logger("attachOrPassThrough(): кольцо: канал=$sessionChannelId, сессия=$sessionToken")
        }
        return url
    }

    /**
     * Records [channelId] as refused until the user navigates to it again and
     * tears down only the session whose recorder reported the refusal.
     */
    internal fun onChannelRefused(channelId: Int, recorder: TimeshiftRecorder?) {
        synchronized(this) {
            applyChannelRefusalLocked(channelId, recorder)
        }
    }

    private fun applyChannelRefusalLocked(
        channelId: Int,
        reportingRecorder: TimeshiftRecorder?
    ) {
        val current = session
        // The refusal is dropped when the current session is this channel's but its recorder is a
        // different one. A refusal from a replaced recorder on another channel is still recorded,
        // without stopping anything.
        if (current?.channelId == channelId &&
            current.recorder !== reportingRecorder) {
            // A refusal from a replaced recorder must not affect the current
            // session of the same channel.
            return
        }
        refusedChannels.add(channelId)
        if (current?.channelId == channelId) {
            stopForChannelChangeLocked()
        }
    }

    private fun readDeviceMemory(manager: ActivityManager): TimeshiftPolicy.DeviceMemory {
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        return TimeshiftPolicy.DeviceMemory(
            info.totalMem,
            info.availMem,
            info.threshold,
            manager.memoryClass,
            manager.largeMemoryClass,
            manager.isLowRamDevice
        )
    }

    /**
     * Reads device memory once and schedules orphaned session cleanup on a
     * daemon thread. Later calls are ignored.
     */
    @JvmStatic
    fun initialize(context: Context) {
        // A second call returns before reading memory or scheduling another cleanup.
        if (startupMemory != null) return
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE)
            as? ActivityManager ?: return
        val memory = readDeviceMemory(activityManager)
        // The orphan list is taken before startupMemory and runtimeDirectory are set, and no ring
        // can be created before both are set. Directories of sessions started afterwards are
        // therefore never in the list the cleanup thread deletes.
        val staleDirectories =
                TimeshiftRing.snapshotOrphanedSessions(directory(context))
        startupMemory = memory
        runtimeDirectory = directory(context)
        memoryProbe = { readDeviceMemory(activityManager) }
        val tier = TimeshiftPolicy.tier(memory.totalBytes, memory.lowRam)
        val budget = TimeshiftPolicy.memoryBudgetBytes(memory)
        L.log(LOG_TAG,
            "initialize(): tier=${tier.name}, budget=${budget / (1024 * 1024)} MiB; " +
            "orphan cleanup scheduled",
            "PlayVideo")
        val cleanupThread = Thread(
            {
                try {
                    TimeshiftRing.deleteOrphanedSessions(staleDirectories)
                } catch (t: Throwable) {
                    L.log(LOG_TAG,
                        "initialize(): orphan cleanup failed: $t",
                        "PlayVideo", 4)
                }
            },
            "anyplayer2-timeshift-orphans"
        )
        // As a daemon thread, cleanup never keeps the process alive.
        cleanupThread.isDaemon = true
        cleanupThread.start()
    }

    /** Admission decision for [tvgRec] using the startup memory snapshot. */
    @JvmStatic
    fun admissionForChannel(tvgRec: Int): TimeshiftPolicy.Admission {
        val deviceMemory = startupMemory
            ?: return TimeshiftPolicy.Admission(
                false,
                TimeshiftPolicy.Tier.DISABLED,
                "runtime not initialized"
            )
        return TimeshiftPolicy.admission(true, deviceMemory, tvgRec)
    }

    /** Delegates only to the active recorder. */
    @JvmStatic
    fun onTrimMemory(level: Int) = synchronized(this) {
        session?.recorder?.onTrimMemory(level)
    }

    /** Stops the active recorder, if any, and releases its ring. */
    @JvmStatic
    fun stop() {
        synchronized(this) {
            stopForChannelChangeLocked()
        }
    }

    /** Remaining memory budget, counting the ring's currently held bytes as available. */
    internal fun currentMemoryBudgetBytes(ringHeldBytes: Long): Long {
        // With no probe, or a probe that throws, the budget is unbounded, so the recorder is never
        // limited by memory it cannot measure.
        val probe = memoryProbe ?: return Long.MAX_VALUE
        return try {
            memoryBudgetWithRingBytes(probe(), ringHeldBytes)
        } catch (_: Throwable) {
            Long.MAX_VALUE
        }
    }

    /** Counts recorder-owned bytes as if they were available. */
    @JvmStatic
    fun memoryBudgetWithRingBytes(
        memory: TimeshiftPolicy.DeviceMemory,
        ringHeldBytes: Long
    ): Long = TimeshiftPolicy.memoryBudgetBytes(
        memory.copy(
            availableBytes = addSaturating(
                memory.availableBytes,
                ringHeldBytes.coerceAtLeast(0L)
            )
        )
    )

    private fun addSaturating(left: Long, right: Long): Long {
        val sum = left + right
        // Overflow happened only when both operands share a sign and the sum's sign differs from
        // it. Because the ring bytes are coerced to zero or more, only upward overflow can occur
        // here, for example Long.MAX_VALUE - 10 plus 20 yields Long.MAX_VALUE instead of wrapping
        // negative.
        return if (((left xor sum) and (right xor sum)) < 0L) Long.MAX_VALUE else sum
    }

    /** True when the memory budget holds a non-zero recording depth at the default bitrate. */
    @JvmStatic
    fun memoryWindowIsUsable(
        memory: TimeshiftPolicy.DeviceMemory
    ): Boolean =
        TimeshiftRing.depthMs(
            TimeshiftPolicy.memoryBudgetBytes(memory),
            DEFAULT_BITRATE_BITS_PER_SECOND
        ) > 0L

    /** Requests reconnect through the current recorder. */
    @JvmStatic
    fun reconnectWriter(channelId: Int): Boolean = synchronized(this) {
        val current = session ?: return false
        if (current.channelId != channelId) return false
        current.recorder.requestReconnect()
    }

    /**
     * Returns the ring for a current anyplayer2-timeshift:// URI.
     *
     * The host identifies the channel and the `s` query parameter identifies
     * the exact recorder token under that channel. A stale URI stays
     * unresolved after a channel change and after recording ends inside the
     * same channel.
     */
    @JvmStatic
    fun resolveRing(uri: Uri): TimeshiftRing? = synchronized(this) {
        if (!TimeshiftDataSourceDispatcher.isTimeshiftUri(uri)) return null
        val channelId = uri.host?.toIntOrNull() ?: return null
        val sessionToken = uri.getQueryParameter("s") ?: return null
        val token = sessionToken.toLongOrNull() ?: return null
        // Both the channel and the token must match, so a locator minted for an earlier session of
        // the same channel resolves to null.
        session?.takeIf { it.channelId == channelId && it.token == token }?.ring
    }

    /** Base directory for time-shift session files. */
    @JvmStatic
    fun directory(context: Context): File =
        File(context.cacheDir, "timeshift")

    private fun createRing(deviceMemory: TimeshiftPolicy.DeviceMemory): TimeshiftRing {
        // Creating a ring before initialize or installForTests fails here; attachOrPassThrough
        // does not catch it.
        val directory = runtimeDirectory ?: error("Timeshift runtime is not initialized")
        return TimeshiftRing(
            TimeshiftPolicy.memoryBudgetBytes(deviceMemory),
            DEFAULT_BITRATE_BITS_PER_SECOND,
            directory,
            "channel-${System.nanoTime()}",
            { directory.usableSpace }
        )
    }

    /** Locator for a ring position at a wall-clock time. */
    private fun ringUrl(channelId: Int, sessionToken: Long, wallClockMs: Long): String =
        "anyplayer2-timeshift://$channelId?s=$sessionToken&t=$wallClockMs"

    /** Locator for a ring position at a stream offset. */
    private fun ringOffsetUrl(
        channelId: Int,
        sessionToken: Long,
        streamOffset: Long
    ): String =
        "anyplayer2-timeshift://$channelId?s=$sessionToken&o=$streamOffset"

    /** Extracts the session token from a time-shift URL, or `-1`. */
    @JvmStatic
    fun sessionTokenOf(url: String?): Long {
        if (!TimeshiftDataSourceDispatcher.isTimeshiftUrl(url)) return -1L
        // A URL without a query becomes an empty string with no s= entry, which yields -1.
        val sessionText = url?.substringAfter('?', "")
                ?.split('&')
                ?.firstOrNull { it.startsWith("s=") }
                ?.removePrefix("s=") ?: return -1L
        return sessionText.toLongOrNull() ?: -1L
    }

    /** Current recorder session for [channelId], or `-1` when it is unavailable. */
    @JvmStatic
    fun activeSessionToken(channelId: Int): Long = synchronized(this) {
        session?.takeIf { it.channelId == channelId }?.token ?: -1L
    }

    /** True only while [channelId]'s recorder session is still [sessionToken]. */
    @JvmStatic
    fun matchesActiveSession(channelId: Int, sessionToken: Long): Boolean =
        synchronized(this) {
            session?.takeIf {
                it.channelId == channelId && it.token == sessionToken
            } != null
        }

    /** Oldest and newest recorded wall-clock times for [channelId], or null. */
    @JvmStatic
    fun recordedWindowMs(channelId: Int): LongArray? = synchronized(this) {
        val ring = session?.takeIf { it.channelId == channelId }?.ring ?: return null
        val oldest = ring.oldestWallClockMs
        val newest = ring.newestWallClockMs
        if (oldest != Long.MIN_VALUE && newest != Long.MIN_VALUE) {
            longArrayOf(oldest, newest)
        } else {
            null
        }
    }

    /** Reader anchor wall-clock time for [channelId], or [Long.MIN_VALUE]. */
    @JvmStatic
    fun readerAnchorMs(channelId: Int): Long = synchronized(this) {
        session?.takeIf { it.channelId == channelId }?.ring?.readerAnchorWallClockMs
            ?: Long.MIN_VALUE
    }

    /** Reader anchor snapshot for [channelId], or `{-1, Long.MIN_VALUE}`. */
    @JvmStatic
    fun readerAnchorSnapshot(channelId: Int): LongArray = synchronized(this) {
        session?.takeIf { it.channelId == channelId }?.ring?.readerAnchorSnapshot()
            ?: longArrayOf(-1L, Long.MIN_VALUE)
    }

    /** True while channel [channelId] has an active recorder. */
    @JvmStatic
    fun hasLiveSession(channelId: Int): Boolean = synchronized(this) {
        val current = session
        current?.channelId == channelId && current.recorder.snapshot().running
    }

    /** Switches the channel's recorder to disk level. */
    @JvmStatic
    fun startDiskLevel(channelId: Int): Boolean = synchronized(this) {
        val current = session
        current?.channelId == channelId && current.recorder.onPause()
    }

    /** Returns the channel's recorder to live. */
    @JvmStatic
    fun returnToLive(channelId: Int): Boolean = synchronized(this) {
        val current = session
        current?.channelId == channelId && current.recorder.onReturnToLive()
    }

    /**
     * True when the channel's ring has disk storage active, whereas
     * [hasLiveSession] names only a running writer.
     */
    @JvmStatic
    fun isDiskActive(channelId: Int): Boolean = synchronized(this) {
        session?.takeIf { it.channelId == channelId }?.ring?.isDiskActive == true
    }

    /** Live-head locator for the channel's session. */
    @JvmStatic
    fun liveHeadUrl(channelId: Int): String? = synchronized(this) {
        session?.takeIf { it.channelId == channelId }?.let {
            "anyplayer2-timeshift://${it.channelId}?s=${it.token}"
        }
    }

    /** Second value of [resumeAfterEndedSegment]. */
    @JvmStatic
    fun resumeAfterEndedSegmentMs(channelId: Int): Long =
        resumeAfterEndedSegment(channelId)[1]

    /** Resume point after an ended segment, or `{Long.MIN_VALUE, Long.MIN_VALUE}`. */
    @JvmStatic
    fun resumeAfterEndedSegment(channelId: Int): LongArray = synchronized(this) {
        session?.takeIf { it.channelId == channelId }?.ring?.resumeAfterEndedSegment()
            ?: longArrayOf(Long.MIN_VALUE, Long.MIN_VALUE)
    }

    /** Mints an offset locator for [streamOffsetToken]; null when it is negative. */
    @JvmStatic
    fun resumeUrl(channelId: Int, streamOffsetToken: Long): String? = synchronized(this) {
        val current = session?.takeIf { it.channelId == channelId } ?: return null
        // A negative offset mints no locator, even while the session exists.
        if (streamOffsetToken < 0L) return null
        ringOffsetUrl(current.channelId, current.token, streamOffsetToken)
    }

    /** Reader state of the channel's ring, or [TimeshiftRing.ReaderState.NONE]. */
    @JvmStatic
    fun readerState(channelId: Int): TimeshiftRing.ReaderState =
        synchronized(this) { session?.takeIf { it.channelId == channelId }?.ring?.readerState()
        ?: TimeshiftRing.ReaderState.NONE
        }

    /** Mints a fresh locator for a seek target chosen by the caller. */
    @JvmStatic
    fun seekUrl(channelId: Int, requestedWallClockMs: Long): String? = synchronized(this) {
        val current = session?.takeIf { it.channelId == channelId } ?: return null
        // The nested call re-enters the same monitor, which the JVM allows, so it does not
        // deadlock.
        val window = recordedWindowMs(channelId) ?: return null
        val target = TimeshiftRing.clampToWindowMs(requestedWallClockMs, window[0], window[1])
        // Long.MIN_VALUE from the clamp means no target could be placed in the window.
        if (target == Long.MIN_VALUE) return null
        ringUrl(channelId, current.token, target)
    }

    /** Stops the current session and releases its ring. */
    private fun stopForChannelChangeLocked() {
        // Signalling stop first wakes any request still waiting on this session's startup. The
        // recorder is told before its ring is released, and the read-byte count reverts to the
        // player's own.
        val current = session ?: return
        current.startup.onStopped()
        current.recorder.onChannelChanged()
        current.ring.release()
        session = null
        clearRecorderReadBytes()
    }

    /**
     * Replaces the byte source factory with one that opens network sources
     * validated as MPEG-TS. Each source gets its own owner from
     * [ownerFactory], which is closed if the source cannot be built.
     */
    @JvmStatic
    fun installNetworkByteSource(
        ownerFactory: NetworkTransportOwnerFactory,
        reconnectUrl: ReconnectUrlProvider
    ) {
        synchronized(this) {
            // Each new source is seeded from the channel's saved reconnect state, and the callback
            // writes the updated state back. That way backoff carries over to the channel's next
            // recorder.
            byteSourceFactory = { writerUrl, ring, interval ->
                val owner = ownerFactory.get()
                try {
                    MpegTsValidatingSource(
                        TimeshiftNetworkSource(
                            { reconnectUrl.get().ifEmpty { writerUrl } },
                            owner.transports,
                            { ring.markDiscontinuity() },
                            interval.nextAttemptElapsedMs,
                            interval.attemptsWithoutBytes,
                            interval.usedEarlyReconnect,
                            { nextAttemptElapsedMs, attemptsWithoutBytes, usedEarlyReconnect ->
                                interval.nextAttemptElapsedMs = nextAttemptElapsedMs
                                interval.attemptsWithoutBytes = attemptsWithoutBytes
                                interval.usedEarlyReconnect = usedEarlyReconnect
                            }
                        ),
                        owner
                    )
                } catch (throwable: Exception) {
                    // The owner is closed only when construction fails. Otherwise the validating
                    // source closes it on its own close. Rethrowing lets attachOrPassThrough
                    // release the ring.
                    owner.close()
                    throw throwable
                }
            }
        }
    }

    /** Test-only setup that avoids Android services and real stream sockets. */
    @JvmStatic
    fun installForTests(
        memory: TimeshiftPolicy.DeviceMemory,
        directory: File,
        sourceFactory: ((String, TimeshiftRing,
            ReconnectInterval) -> TimeshiftRecorder.TimeshiftByteSource)?,
        testRingFactory: (TimeshiftPolicy.DeviceMemory) -> TimeshiftRing,
        testStartupTimeoutMs: Long = DEFAULT_STARTUP_TIMEOUT_MS,
        testLogger: (String) -> Unit = { message: String ->
            println("$LOG_TAG: $message")
        }
    ) {
        synchronized(this) {
            stopForChannelChangeLocked()
            startupMemory = memory
            runtimeDirectory = directory
            byteSourceFactory = sourceFactory
            ringFactory = testRingFactory
            startupTimeoutMs = testStartupTimeoutMs
            memoryProbe = null
            logger = testLogger
        }
    }

    /** Test-only reset that also clears the channel refusals. */
    @JvmStatic
    fun resetForTests() {
        synchronized(this) {
            stopForChannelChangeLocked()
            startupMemory = null
            runtimeDirectory = null
            byteSourceFactory = null
            ringFactory = null
            memoryProbe = null
            startupTimeoutMs = DEFAULT_STARTUP_TIMEOUT_MS
            refusedChannels.clear()
            reconnectIntervals.clear()
            lastAttemptedChannelId = null
            logger = { message: String ->
                println("$LOG_TAG: $message")
            }
            clearRecorderReadBytes()
        }
    }

    /** Test-only assertion hook. */
    @JvmStatic
    fun hasActiveSessionForTests(): Boolean = session != null

    /** Test-only assertion for a running writer. */
    @JvmStatic
    fun isRecorderRunningForTests(): Boolean =
        session?.recorder?.snapshot()?.running == true

    /** Test-only refusal reported by the current recorder. */
    @JvmStatic
    fun refuseChannelForTests(channelId: Int) {
        synchronized(this) {
            applyChannelRefusalLocked(channelId, session?.recorder)
        }
    }

    /** Test-only refusal reported by a recorder that is no longer current. */
    @JvmStatic
    fun refuseStaleChannelForTests(channelId: Int) {
        synchronized(this) {
            applyChannelRefusalLocked(channelId, null)
        }
    }

    /**
     * Checks the sync bytes of the first three MPEG-TS packets, then replays
     * the probed bytes before reading on from the delegate.
     */
    private class MpegTsValidatingSource(
        private val delegate: TimeshiftRecorder.TimeshiftByteSource,
        private val owner: NetworkTransportOwner? = null
    ) : TimeshiftRecorder.TimeshiftByteSource {
        private val probe = ByteArray(TS_PROBE_BYTES)
        private var probeSize = 0
        private var replayOffset = 0
        private var validated = false
        private var closed = false

        @Throws(IOException::class)
        override fun read(target: ByteArray): Int {
            // After close, reads report end of stream without touching the delegate.
            if (closed) return -1
            if (!validated) {
                // Each read asks only for the bytes still missing, so the probe never reads past
                // 564 bytes.
                while (probeSize < probe.size) {
                    val chunk = ByteArray(probe.size - probeSize)
                    val read = delegate.read(chunk)
                    if (read < 0) {
                        throw IOException("MPEG-TS probe ended after $probeSize bytes")
                    }
                    // A zero-byte read returns with the partial probe kept, and the next call
                    // resumes filling it. End of stream before the probe is full is treated as a
                    // failure.
                    if (read == 0) return 0
                    chunk.copyInto(probe, probeSize, 0, read)
                    probeSize += read
                }
                // The sync byte must appear at offsets 0, 188 and 376, the starts of three
                // consecutive packets.
                if (probe[0] != TS_SYNC_BYTE ||
                    probe[TS_PACKET_BYTES] != TS_SYNC_BYTE ||
                    probe[TS_PACKET_BYTES * 2] != TS_SYNC_BYTE
                ) {
                    throw IOException("stream is not MPEG-TS")
                }
                validated = true
            }
            // Probed bytes are replayed before any further delegate read, so no stream data is
            // lost. For example, a 256-byte target receives 256, 256, then 52 probe bytes.
            if (replayOffset < probeSize) {
                val count = minOf(target.size, probeSize - replayOffset)
                System.arraycopy(probe, replayOffset, target, 0, count)
                replayOffset += count
                return count
            }
            return delegate.read(target)
        }

        override fun bytesExpectedSinceMs(): Long = delegate.bytesExpectedSinceMs()
        override fun reconnectNow() = delegate.reconnectNow()

        @Throws(IOException::class)
        override fun close() {
            if (closed) return
            closed = true
            // The owner is closed even when the delegate's close throws. The closed flag makes
            // repeated close calls no-ops.
            try {
                delegate.close()
            } finally {
                owner?.close()
            }
        }
    }

    /** Per-channel reconnect state shared by the channel's successive recorders. */
    class ReconnectInterval {
        /** Attempts since the connection last received data. */
        @Volatile
        var attemptsWithoutBytes: Int = 0

        /** Whether the early reconnect has already been used. */
        @Volatile
        var usedEarlyReconnect: Boolean = false

        /** Next allowed reconnect time; [Long.MIN_VALUE] means ready now. */
        @Volatile
        var nextAttemptElapsedMs: Long = Long.MIN_VALUE
    }

    private const val TS_PACKET_BYTES = 188
    private const val TS_SYNC_BYTE: Byte = 0x47
    private const val TS_PROBE_BYTES = TS_PACKET_BYTES * 3

    private const val DEFAULT_BITRATE_BITS_PER_SECOND = 2_000_000L

    /** How long a new recorder may take to deliver its first MPEG-TS data. */
    private const val DEFAULT_STARTUP_TIMEOUT_MS = 10_000L
}
