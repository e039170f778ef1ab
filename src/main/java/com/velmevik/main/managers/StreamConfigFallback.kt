package com.velmevik.main.managers

import kotlin.jvm.JvmStatic

/**
 * Rules for which config document a stream rotation starts from, in what order,
 * and whether that config gates marking as working.
 */
object StreamConfigFallback {

    /**
     * Start a rotation pass on [StreamConfigSource.LAST_GOOD] when only it has stream
     * domains, otherwise on [StreamConfigSource.CURRENT].
     */
    @JvmStatic
    fun initialSource(currentHasDomains: Boolean, lastGoodHasDomains: Boolean): StreamConfigSource =
        if (!currentHasDomains && lastGoodHasDomains) StreamConfigSource.LAST_GOOD
        else StreamConfigSource.CURRENT

    /**
     * The document to try next after every stream domain in [source] has failed.
     * [StreamConfigSource.CURRENT] moves to [StreamConfigSource.LAST_GOOD] when that one
     * has domains; [StreamConfigSource.LAST_GOOD] moves back to [StreamConfigSource.CURRENT]
     * when it has domains. Otherwise the same source is kept.
     */
    @JvmStatic
    fun afterFullCircle(
        source: StreamConfigSource,
        currentHasDomains: Boolean,
        lastGoodHasDomains: Boolean,
    ): StreamConfigSource = when (source) {
        // With no LAST_GOOD domains, CURRENT is returned again, so the next pass repeats the same
        // document.
        StreamConfigSource.CURRENT ->
            if (lastGoodHasDomains) StreamConfigSource.LAST_GOOD else StreamConfigSource.CURRENT
        // LAST_GOOD hands back to CURRENT as soon as CURRENT has domains. Only CURRENT passes may
        // mark domains working.
        StreamConfigSource.LAST_GOOD ->
            if (currentHasDomains) StreamConfigSource.CURRENT else StreamConfigSource.LAST_GOOD
    }

    /** Only [StreamConfigSource.CURRENT]-sourced passes may mark domains working. */
    @JvmStatic
    fun marksWorking(source: StreamConfigSource): Boolean = source == StreamConfigSource.CURRENT

    /** True when neither config has domains, so there is nothing to rotate through at all. */
    @JvmStatic
    fun nothingToRotate(currentHasDomains: Boolean, lastGoodHasDomains: Boolean): Boolean =
        !currentHasDomains && !lastGoodHasDomains
}
