package com.velmevik.main.player.player

/**
 * Per-session playback telemetry: turns stalls, seeks, errors and reconnects into single-line
 * logfmt `key=value` records, throttled, plus exactly one cumulative `kind=summary` line per
 * session.
 *
 * Every line carries the full fact set (mode, id, position, buffer, bandwidth, bitrate, tier,
 * target, buffer setting, network), so any kind can be grouped or filtered by any other column.
 */
class PlaybackStallLog @JvmOverloads constructor(private val throttleMs: Long = THROTTLE_MS) {

    /** The `kind` values a line can carry. */
    enum class Kind(val key: String) {
        STALL("stall"),
        SEEK("seek"),
        ERROR("error"),
        RECONNECT("reconnect"),
        SUMMARY("summary"),
    }

    /**
     * Facts snapshotted by the caller. Defaults are empty strings and zeros; empty strings are
     * printed as a dash.
     */
    data class Facts(
        val mode: String = "",
        val id: String = "",
        val posMs: Long = 0,
        val bufferedMs: Long = 0,
        val bandwidthKbps: Long = 0,
        val bitrateKbps: Int = 0,
        val tier: String = "",
        val targetMb: Int = 0,
        val bufferSetting: String = "",
        val net: String = "",
    )

    private var open = false
    private var sessionStartedAtMs = 0L

    /** True once the current session has seen its first ready (the initial start). */
    private var started = false
    private var stallStartedAtMs = 0L
    private var stallIsSeek = false

    // Emission is throttled, but the summary counters stay exact.
    private var lastSentAtMs = 0L
    private var stalls = 0
    private var stallMs = 0L
    private var seeks = 0
    private var errors = 0
    private var reconnects = 0
    private var skipped = 0

    /**
     * Calling this on an open session discards its counters without emitting a summary.
     */
    fun begin(atMs: Long) {
        open = true
        started = false
        sessionStartedAtMs = atMs
        stallStartedAtMs = 0
        stallIsSeek = false
        lastSentAtMs = 0
        stalls = 0
        stallMs = 0
        seeks = 0
        errors = 0
        reconnects = 0
        skipped = 0
    }

    /**
     * @param seek whether the buffering round was caused by a seek: that window is reported as a
     * SEEK, not a stall.
     */
    fun onBuffering(seek: Boolean, atMs: Long) {
        // Buffering before the first ready is the initial load and is never timed. While a window
        // is open, further buffering neither restarts it nor changes whether it counts as a seek.
        if (!open || !started || stallStartedAtMs != 0L) return
        stallStartedAtMs = atMs
        stallIsSeek = seek
    }

    /** Ready after buffering closes an open window; the initial ready never counts as a stall. */
    fun onReady(facts: Facts, atMs: Long): List<String> {
        if (!open) return emptyList()
        if (!started) {
            started = true
            return emptyList()
        }
        return closeStall(facts, atMs, ongoing = false)
    }

    fun onError(code: String, cause: String, facts: Facts, atMs: Long): List<String> {
        if (!open) return emptyList()
        errors++
        return send(
            line(Kind.ERROR, facts) +
                " code=${value(code)}" +
                " cause=${value(sanitize(cause))}",
            atMs,
        )
    }

    fun onReconnect(facts: Facts, atMs: Long): List<String> {
        if (!open) return emptyList()
        reconnects++
        return send(line(Kind.RECONNECT, facts), atMs)
    }

    /** End of session: an open stall is flushed at session-end time and marked ongoing. */
    fun end(facts: Facts, atMs: Long): List<String> {
        if (!open) return emptyList()
        val pending = closeStall(facts, atMs, ongoing = true)
        // The summary bypasses send(), so it is never throttled, even if the flushed stall just
        // before it was.
        val summary =
            line(Kind.SUMMARY, facts) +
                " stalls=$stalls stall_ms=$stallMs seeks=$seeks errors=$errors" +
                " reconnects=$reconnects skipped=$skipped" +
                " session_ms=${(atMs - sessionStartedAtMs).coerceAtLeast(0)}"
        // Events after this are ignored until begin() opens a new session.
        open = false
        started = false
        return pending + summary
    }

    private fun closeStall(facts: Facts, atMs: Long, ongoing: Boolean): List<String> {
        // Zero means no window is open, so a ready without a preceding buffering emits nothing.
        if (stallStartedAtMs == 0L) return emptyList()
        // Clamped so a clock that runs backwards cannot yield a negative duration.
        val durMs = (atMs - stallStartedAtMs).coerceAtLeast(0)
        val kind = if (stallIsSeek) Kind.SEEK else Kind.STALL
        // Counters are bumped before throttling, so the summary stays exact even when this line is
        // dropped. Only stalls add to stall_ms; seek waits do not.
        if (stallIsSeek) seeks++ else { stalls++; stallMs += durMs }
        stallStartedAtMs = 0
        stallIsSeek = false
        return send(
            line(kind, facts) +
                " dur_ms=$durMs" +
                if (ongoing) " ongoing=1" else "",
            atMs,
        )
    }

    // At most one line per throttleMs; every dropped line only bumps `skipped`, which the
    // session summary reports.
    private fun send(text: String, atMs: Long): List<String> {
        // Zero means nothing has been sent yet, so the first line always passes. With the 10000 ms
        // default, a line sent at 5000 drops one at 12000 but lets one at 15000 through.
        if (lastSentAtMs != 0L && atMs - lastSentAtMs < throttleMs) {
            skipped++
            return emptyList()
        }
        lastSentAtMs = atMs
        return listOf(text)
    }

    private fun line(kind: Kind, f: Facts): String =
        "kind=${kind.key}" +
            " mode=${value(f.mode)}" +
            " id=${value(f.id)}" +
            " pos=${f.posMs}" +
            " buffered_ms=${f.bufferedMs}" +
            " bw_kbps=${f.bandwidthKbps}" +
            " bitrate_kbps=${f.bitrateKbps}" +
            " tier=${value(f.tier)}" +
            " target_mb=${f.targetMb}" +
            " buffer_setting=${value(f.bufferSetting)}" +
            " net=${value(f.net)}"

    /** logfmt scalar: whitespace runs become `_`, `=` becomes `-`, empty becomes `-`. */
    private fun value(raw: String): String {
        // Trimming first keeps leading or trailing whitespace from turning into `_`.
        val flattened = raw.trim().replace(WHITESPACE, "_").replace("=", "-")
        return flattened.ifEmpty { "-" }
    }

    companion object {
        /** Default minimum gap between two emitted lines. */
        const val THROTTLE_MS: Long = 10_000L

        /** Maximum length of a sanitized cause. */
        const val CAUSE_LIMIT = 160

        private val WHITESPACE = Regex("\\s+")

        private val URL = Regex("[a-zA-Z][a-zA-Z0-9+.-]*://\\S*")

        /**
         * Makes a cause string safe for a single logfmt cell: embedded URLs are replaced with a
         * `url` token, whitespace runs become `_`, and the result is capped at [CAUSE_LIMIT].
         */
        @JvmStatic
        fun sanitize(cause: String): String {
            // URLs are masked before whitespace is flattened, because the URL match ends at
            // whitespace. Flattening first would pull the following words into the match.
            val urlsMasked = URL.replace(cause, "url")
            val flattened = WHITESPACE.replace(urlsMasked, "_")
            // The cap counts the masked, flattened text. value() later keeps that length.
            return if (flattened.length > CAUSE_LIMIT) flattened.substring(0, CAUSE_LIMIT) else flattened
        }
    }
}
