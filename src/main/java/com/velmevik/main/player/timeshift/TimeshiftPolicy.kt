/*
 * Decides whether timeshift buffering may run on a device and how many bytes it may use. admission
 * checks the feature flag, total memory, the low-RAM mark and tvgRec in that order and returns the
 * first failing reason. tier maps total memory to a ceiling, and memoryBudgetBytes caps that
 * ceiling by current system and heap headroom.
 */
package com.velmevik.main.player.timeshift

import kotlin.math.max
import kotlin.math.min

object TimeshiftPolicy {
    const val MIB: Long = 1024L * 1024L

    const val MIN_TOTAL_MEMORY_BYTES: Long = 1536L * MIB

    // Subtracted from the memory still available before the system low-memory threshold.
    private const val RESERVE_BYTES: Long = 150L * MIB

    private const val WEAK_TOTAL_MEMORY_BYTES: Long = 2048L * MIB
    private const val NORMAL_TOTAL_MEMORY_BYTES: Long = 3072L * MIB

    /**
     * Each ceiling is an upper bound in memoryBudgetBytes; DISABLED's zero matches the early
     * return there.
     */
    enum class Tier(val ceilingBytes: Long) {
        DISABLED(0L),
        WEAK(96L * MIB),
        NORMAL(192L * MIB),
        STRONG(320L * MIB)
    }

    data class DeviceMemory(
        val totalBytes: Long,
        val availableBytes: Long,
        val thresholdBytes: Long,
        val memoryClassMb: Int,
        val largeMemoryClassMb: Int,
        val lowRam: Boolean
    )

    data class Admission(
        val enabled: Boolean,
        val tier: Tier,
        val reason: String
    )

    fun admission(
        featureEnabled: Boolean,
        memory: DeviceMemory,
        tvgRec: Int
    ): Admission {
        if (!featureEnabled) {
            return Admission(false, Tier.DISABLED, "feature flag is off")
        }
        if (memory.totalBytes < MIN_TOTAL_MEMORY_BYTES) {
            return Admission(false, Tier.DISABLED, "total memory below 1.5 GiB")
        }
        if (memory.lowRam) {
            return Admission(false, Tier.DISABLED, "Android marks device low-RAM")
        }
        /**
         * Any nonzero tvgRec, negative included, disables timeshift.
         */
        if (tvgRec != 0) {
            return Admission(false, Tier.DISABLED, "provider archive is available")
        }
        return Admission(true, tier(memory.totalBytes), "live channel without archive")
    }

    // Budget is the smallest of half the system headroom, the tier ceiling and half the heap class.
    fun memoryBudgetBytes(memory: DeviceMemory): Long {
        val tier = tier(memory.totalBytes, memory.lowRam)
        if (tier == Tier.DISABLED) return 0L

        // Clamped at zero so a system already past its threshold gives 0, not a negative budget.
        // Example: 1000 MiB available, 200 MiB threshold: (1000-200-150)/2 = 325 MiB.
        val systemSafe = max(
            memory.availableBytes - memory.thresholdBytes - RESERVE_BYTES,
            0L
        ) / 2L
        val declaredHeap = max(memory.memoryClassMb, memory.largeMemoryClassMb)
            .coerceAtLeast(0) * MIB
        val heapSafe = declaredHeap / 2L
        // Continuing: with 2.5 GiB total (NORMAL, 192 MiB) and heap classes of 256 and 512 MiB,
        // heapSafe is 256 MiB, so the budget is 192 MiB.
        return min(min(systemSafe, tier.ceilingBytes), heapSafe)
    }

    fun tier(totalBytes: Long, lowRam: Boolean = false): Tier {
        // Below 2048 MiB is WEAK, below 3072 MiB is NORMAL, and anything higher is STRONG.
        if (lowRam || totalBytes < MIN_TOTAL_MEMORY_BYTES) return Tier.DISABLED
        return when {
            totalBytes < WEAK_TOTAL_MEMORY_BYTES -> Tier.WEAK
            totalBytes < NORMAL_TOTAL_MEMORY_BYTES -> Tier.NORMAL
            else -> Tier.STRONG
        }
    }
}
