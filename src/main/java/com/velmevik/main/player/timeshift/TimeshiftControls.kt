/*
 * Pure decision functions for the memory-only timeshift controls: whether seek controls are
 * offered, how to resume, when playback counts as live, and what to do at end of stream.
 * Long.MIN_VALUE marks an unknown time point throughout, and these functions answer false,
 * UNAVAILABLE or WAIT instead of acting on it. Callers pass in the ring window bounds and reader
 * or writer state, and the object keeps no state, so calls can come in any order.
 */
package com.velmevik.main.player.timeshift

/**
 * 「仅内存」时移控件的决策逻辑收束（纯函数，可单测）。
 */
object TimeshiftControls {

    /** 已是直播的容差(单位: 毫秒): 距离「时移缓存最新时间点」在此范围内即视为已是直播流。 */
    const val LIVE_EDGE_TOLERANCE_MS: Long = 2000

    /** 进度条/时移这类控制量是否应对用户可用。 */
    @JvmStatic
    fun controlsAvailable(featureEnabled: Boolean,
                          channelHasArchive: Boolean,
                          ringStreamChannelId: Int,
                          playingChannelId: Int,
                          basisMs: Long,
                          oldestMs: Long,
                          newestMs: Long): Boolean {
        if (!featureEnabled) return false
        // Channels with their own archive do not get the in-memory controls.
        if (channelHasArchive) return false
        // Zero means no ring stream, and a different id means the ring buffers another channel.
        if (ringStreamChannelId == 0 || ringStreamChannelId != playingChannelId) return false
        if (basisMs == Long.MIN_VALUE || oldestMs == Long.MIN_VALUE || newestMs == Long.MIN_VALUE) return false
        // Equal bounds still count as a usable one-point window.
        return newestMs >= oldestMs
    }

    /** 按读头状态选出的恢复动作。 */
    enum class Resume {
        /** 读头可用，直接在目标时间点继续播放。 */
        PLAY,
        /** 读头不可用，以目标墙钟时间点重开。 */
        REOPEN,
        /** 窗口内无可用位置。 */
        UNAVAILABLE
    }

    /**
     * targetWallClockMs is Long.MIN_VALUE when the action is UNAVAILABLE.
     */
    data class ResumePlan(val action: Resume, val targetWallClockMs: Long)

    /**
     * 将恢复时间点限制到缓存窗口内，并按读头状态选动作。
     *
     * - 窗口内无可用时间点 → UNAVAILABLE；
     * - 读头可用 → PLAY；
     * - 否则 → 重开到 clamped 时间点。
     */
    @JvmStatic
    fun resumePlan(readerState: TimeshiftRing.ReaderState,
                   resumeAtMs: Long,
                   oldestMs: Long,
                   newestMs: Long): ResumePlan {
        val target = TimeshiftRing.clampToWindowMs(resumeAtMs, oldestMs, newestMs)
        if (target == Long.MIN_VALUE) return ResumePlan(Resume.UNAVAILABLE, target)
        /**
         * Only USABLE plays in place, and every other reader state reopens at the clamped target.
         */
        return if (readerState == TimeshiftRing.ReaderState.USABLE) {
            ResumePlan(Resume.PLAY, target)
        } else {
            ResumePlan(Resume.REOPEN, target)
        }
    }

    /** 同一 ring 会话且已记录暂停时间点时，已准备好的流以暂停状态恢复。 */
    @JvmStatic
    fun preparedStreamResumesPaused(sameRingSession: Boolean, pausedWallClockMs: Long): Boolean =
            sameRingSession && pausedWallClockMs != Long.MIN_VALUE

    /**
     * 是否已追平直播边缘。
     *
     * 仅在磁盘读头在读且未暂停时，以播放时间点贴近时移缓存最新时间点为准；其余情况一律视为未追平。
     */
    @JvmStatic
    fun caughtUpWithLiveEdge(diskActive: Boolean,
                             paused: Boolean,
                             playbackWallClockMs: Long,
                             newestWallClockMs: Long): Boolean {
        if (!diskActive || paused) return false
        if (playbackWallClockMs == Long.MIN_VALUE || newestWallClockMs == Long.MIN_VALUE) return false
        // For example, newest 10000 and playback 8500 give a gap of 1500, which is within 2000, so
        // playback is caught up; a playback point past newest gives a negative gap and also
        // counts.
        return newestWallClockMs - playbackWallClockMs <= LIVE_EDGE_TOLERANCE_MS
    }

    /**
     * Only REOPEN carries a real target, while WAIT and RELEASE carry Long.MIN_VALUE.
     */
    enum class EndOfStream {
        REOPEN,
        WAIT,
        RELEASE
    }

    data class EndOfStreamPlan(val action: EndOfStream, val targetWallClockMs: Long)

    /** 时移读头抵达流尾时的动作：写入端已停止则释放，否则等待或重开到恢复目标。 */
    @JvmStatic
    fun endOfStreamPlan(writerAlive: Boolean,
                        resumeTargetMs: Long,
                        lastReopenTargetMs: Long): EndOfStreamPlan = when {
        /**
         * This is checked first, so a stopped writer releases even when a resume target is
         * pending.
         */
        !writerAlive -> EndOfStreamPlan(EndOfStream.RELEASE, Long.MIN_VALUE)
        resumeTargetMs == Long.MIN_VALUE -> EndOfStreamPlan(EndOfStream.WAIT, Long.MIN_VALUE)
        // 已对同一目标重开过，不再对其重开
        resumeTargetMs == lastReopenTargetMs -> EndOfStreamPlan(EndOfStream.WAIT, Long.MIN_VALUE)
        else -> EndOfStreamPlan(EndOfStream.REOPEN, resumeTargetMs)
    }
}
