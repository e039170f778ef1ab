/*
 * Decides, without side effects, whether to keep, switch to, report or re-measure a server from
 * speed-test results. decide ranks input.results through ServerRanking and checks in turn: no
 * ranking or no current server, the current server already being best, a 20-second cooldown after
 * a switch, and a minimum download gain. confirm compares a sent server with the current one.
 */
package com.velmevik.main.managers

import com.velmevik.main.dto.SpeedTestResItem
import com.velmevik.main.speedtest.ServerRanking
import kotlin.jvm.JvmStatic

/**
 * Pure server-selection policy for speed-test ranked switching.
 */
object ServerSwitchPolicy {
    const val MIN_DOWNLOAD_GAIN_MBPS = 1.0f
    const val RETRY_AFTER_MS = 20_000L

    data class Input(
        val currentServer: String,
        val results: List<SpeedTestResItem>?,
        val nowMs: Long,
        val lastMeasuredAtMs: Long,
        val lastSwitchedAtMs: Long,
        val consecutiveFailures: Int,
        val lastReportedServer: String,
    )

    enum class Action {
        KEEP,
        SWITCH,
        MEASURE_LATER,
        REPORT,
    }

    data class Decision(
        val action: Action,
        val server: String = "",
    )

    @JvmStatic
    fun decide(input: Input): Decision {
        val best = ServerRanking.best(input.results) ?: return Decision(Action.MEASURE_LATER)
        val current = input.currentServer
        if (current.isEmpty()) return Decision(Action.MEASURE_LATER)
        val currentFromResults = input.results
            .orEmpty()
            .firstOrNull { it.server == current && ServerRanking.isAvailable(it) }

        /**
         * When current is already best, it is reported until lastReportedServer matches it, then
         * kept.
         */
        if (best.server == current) {
            return if (input.lastReportedServer != current) {
                Decision(Action.REPORT, current)
            } else {
                Decision(Action.KEEP)
            }
        }

        /**
         * Cooldown: a switch at 100000 ms with now at 115000 ms gives 15000 < 20000, so KEEP; a
         * lastSwitchedAtMs of 0 skips this check.
         */
        if (input.lastSwitchedAtMs > 0 &&
            input.nowMs - input.lastSwitchedAtMs < RETRY_AFTER_MS
        ) {
            return Decision(Action.KEEP)
        }
        /**
         * If the current server is absent or unavailable in results, this check is skipped and
         * SWITCH follows; otherwise best 10.5 against current 10.0 gains only 0.5 < 1.0, so KEEP.
         */
        if (currentFromResults != null &&
            !(best.download - currentFromResults.download >= MIN_DOWNLOAD_GAIN_MBPS)
        ) {
            return Decision(Action.KEEP)
        }
        return Decision(Action.SWITCH, best.server)
    }

    @JvmStatic
    fun confirm(
        currentServer: String,
        sentServer: String,
        sentFlagPresent: Boolean,
        attemptsLeft: Int,
    ): Decision = when {
        // Checked in order; SWITCH back to sentServer happens only when the flag is present and no
        // attempts are left.
        currentServer.isEmpty() -> Decision(Action.MEASURE_LATER)
        sentServer.isEmpty() -> Decision(Action.REPORT, currentServer)
        currentServer == sentServer -> Decision(Action.KEEP, currentServer)
        !sentFlagPresent -> Decision(Action.REPORT, currentServer)
        attemptsLeft <= 0 -> Decision(Action.SWITCH, sentServer)
        else -> Decision(Action.MEASURE_LATER, currentServer)
    }
}
