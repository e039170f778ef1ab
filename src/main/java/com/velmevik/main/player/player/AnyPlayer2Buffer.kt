/*
 * Picks a memory tier for the device and derives a byte budget and a back-buffer length from it.
 * It then builds an AnyPlayer2LoadControl using those values, plus forward-buffer and start
 * thresholds from VodBufferProfile. The latest control built is held weakly as the active one, and
 * its tier, target and back buffer live in shared fields guarded by the object's lock.
 * onTrimMemory steps the tier down and pushes a smaller byte cap into the active control.
 * onPlayerReleased drops the active reference, after which the getters report zero.
 */
package com.velmevik.main.player.player

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context

import androidx.media3.exoplayer.DefaultLoadControl

import com.velmevik.main.L
import com.velmevik.ui.theme.AnyPlayer2Motion

import java.lang.ref.WeakReference

import kotlin.jvm.JvmStatic

object AnyPlayer2Buffer {

    private const val N = "AnyPlayer2Buffer"


    private const val MB = 1024 * 1024


    enum class Tier(val targetBytes: Int) {

        VERY_WEAK(12 * MB),

        WEAK(24 * MB),

        NORMAL(48 * MB),

        STRONG(96 * MB)
    }
    private const val VERY_WEAK_RAM_BYTES = 1_536L * MB
    private const val NORMAL_RAM_BYTES = 3_072L * MB


    private const val ASSUMED_BITRATE_KBPS = 8_000
    private const val BACK_BUFFER_STEP_MARGIN_MS = 5_000
    private const val BACK_BUFFER_CEILING_MS = 60_000
    private const val RETAIN_BACK_BUFFER_FROM_KEYFRAME = true

    /**
     * Starts at STRONG and is overwritten by each newLoadControl; release does not reset it, so
     * currentTierName keeps reporting the last tier chosen.
     */
    private var currentTier: Tier = Tier.STRONG
    private var currentTargetBytes: Int = 0
    private var currentBackBufferMs: Int = 0


    /**
     * Weak so this object does not keep a released player's load control alive; a cleared
     * reference is treated as no active player.
     */
    private var active: WeakReference<AnyPlayer2LoadControl>? = null

    @JvmStatic
    @Synchronized
    fun newLoadControl(
        context: Context,
        bufferForPlaybackMs: Int,
        bufferForPlaybackAfterRebufferMs: Int,
        autoMode: Boolean,
        seekStepMs: Int,
        inputBitrateKbps: Int,
        extendedSeekBudget: Boolean,
        libraryMode: Boolean,
        callback: AnyPlayer2LoadControl.DefaultLoadControlCallback
    ): AnyPlayer2LoadControl {
        val tier = deviceTier(context)
        currentTier = tier
        val mode = VodBufferProfile.mode(extendedSeekBudget, libraryMode)
        val target = targetBytes(tier, extendedSeekBudget)
        currentTargetBytes = target
        // Реальный битрейт, когда есть; иначе — допущение по умолчанию.
        val assumedBitrateKbps = if (inputBitrateKbps > 0) inputBitrateKbps else ASSUMED_BITRATE_KBPS
        // Доля бюджета под back buffer зависит от VOD-режима.
        val backBufferShare = VodBufferProfile.backBufferShare(mode)
        // A seek step of zero or less turns the back buffer off entirely.
        val backBuffer = if (seekStepMs > 0) {
            backBufferMs(target, assumedBitrateKbps, seekStepMs, backBufferShare)
        } else {
            0
        }
        currentBackBufferMs = backBuffer

        // Размер буфера вперёд — из VodBufferProfile для текущего режима.
        val playbackMs = VodBufferProfile.bufferMs(mode)
        // В AUTO-режиме пороги старта и возобновления берутся из VodBufferProfile,
        // в ручном — переданные значения.
        val startMs = if (autoMode) VodBufferProfile.startMs(mode) else bufferForPlaybackMs
        val rebufferMs = if (autoMode) VodBufferProfile.restartMs(mode) else bufferForPlaybackAfterRebufferMs
        val loadControl = AnyPlayer2LoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ playbackMs,
                /* maxBufferMs = */ playbackMs,
                /* bufferForPlaybackMs = */ startMs,
                /* bufferForPlaybackAfterRebufferMs = */ rebufferMs,
                autoMode,
                callback
            )
            .setTargetBufferBytes(target)
            // retainBackBufferFromKeyframe = true.
            .setBackBuffer(backBuffer, RETAIN_BACK_BUFFER_FROM_KEYFRAME)
            .build()

        // Replaces any earlier control, so only the newest one receives trim-memory caps.
        active = WeakReference(loadControl)
        L.log("AnyPlayer2Buffer", ("newLoadControl(): tier = ${tier.name} : " +
            "режим = ${mode.name} : target = ${target / MB} MB " +
            "(полка ${tier.targetBytes / MB} MB, maxMemory/4 = ${Runtime.getRuntime().maxMemory() / 4 / MB} MB) : " +
            "extendedSeekBudget = $extendedSeekBudget : буфер вперёд = ${playbackMs / 1000} s : " +
            "старт = $startMs ms, после ребуфера = $rebufferMs ms : " +
            "backBuffer = ${backBuffer / 1000} s (доля бюджета $backBufferShare, " +
            "потолок ${BACK_BUFFER_CEILING_MS / 1000} s, шаг перемотки ${seekStepMs / 1000} s, " +
            "битрейт ${assumedBitrateKbps} kbps" +
            (if (inputBitrateKbps > 0) " измеренный" else " по умолчанию") + ") : " +
            "autoMode = $autoMode"), "PlayVideo")

        return loadControl
    }

    @JvmStatic
    @Synchronized
    fun onPlayerReleased(loadControl: DefaultLoadControl?) {
        if (loadControl == null) return
        // Identity check, so releasing an older control that was already replaced leaves the
        // current one registered.
        if (active?.get() === loadControl) {
            active = null
            currentBackBufferMs = 0
        }
    }

    @JvmStatic
    @Synchronized
    fun backBufferMs(): Int = if (active?.get() != null) currentBackBufferMs else 0

    @JvmStatic
    @Synchronized
    fun currentTierName(): String = currentTier.name

    @JvmStatic
    @Synchronized
    fun currentTargetMb(): Int = if (active?.get() != null) currentTargetBytes / MB else 0

    @JvmStatic
    @Synchronized
    fun onTrimMemory(level: Int) {
        if (level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW &&
            level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) return

        val loadControl = active?.get() ?: return

        // VERY_WEAK has no lower tier, so further trims change nothing.
        val lower = lowerTier(currentTier) ?: return
        currentTier = lower
        // Uses the non-extended budget, so a NORMAL control built with the extended budget (96 MB)
        // trims straight to WEAK's 24 MB.
        val target = targetBytes(lower)
        currentTargetBytes = target
        loadControl.setAnyPlayer2TargetBufferBytesCap(target)
        L.log("AnyPlayer2Buffer", "onTrimMemory(): level = $level : " +
                "tier -> ${lower.name} : target = ${target / MB} MB", "PlayVideo", 1)
    }

    private fun lowerTier(tier: Tier): Tier? = when (tier) {
        Tier.STRONG -> Tier.NORMAL
        Tier.NORMAL -> Tier.WEAK
        Tier.WEAK -> Tier.VERY_WEAK
        Tier.VERY_WEAK -> null
    }

    private fun deviceTier(context: Context): Tier {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return Tier.VERY_WEAK
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        val ramBytes = memInfo.totalMem

        // 1. Страховка экстремально слабого устройства по ОЗУ.
        if (am.isLowRamDevice || (ramBytes in 1..<VERY_WEAK_RAM_BYTES)) {
            return Tier.VERY_WEAK
        }
        // 2. Слабое по AnyPlayer2Motion устройство — WEAK независимо от ОЗУ.
        else {
            if (AnyPlayer2Motion.isWeakDevice(context)) return Tier.WEAK
            // 3. ОЗУ до 3 GB → NORMAL, иначе STRONG.
            if (ramBytes in VERY_WEAK_RAM_BYTES..<NORMAL_RAM_BYTES) return Tier.NORMAL
        }
        // Reached when RAM is 3 GB or more, or reported as 0, and the device is not flagged as
        // weak.
        ;return Tier.STRONG
    }


    private fun targetBytes(tier: Tier): Int = targetBytes(tier, extendedSeekBudget = false)

    private fun targetBytes(tier: Tier, extendedSeekBudget: Boolean): Int {
        val runtimeMax = Runtime.getRuntime().maxMemory()
        return targetBytes(tier, runtimeMax, extendedSeekBudget)
    }

    internal fun targetBytes(tier: Tier, runtimeMaxBytes: Long, extendedSeekBudget: Boolean): Int {
        // Расширенный бюджет перемотки поднимает полку NORMAL и выше до STRONG;
        // в любом случае не больше четверти max heap.
        val allotment = if (extendedSeekBudget && tier.ordinal >= Tier.NORMAL.ordinal) Tier.STRONG.targetBytes else tier.targetBytes
        // Example: a 256 MB heap gives a 64 MB ceiling, so NORMAL keeps 48 MB while STRONG is cut
        // to 64 MB.
        val ceiling = runtimeMaxBytes / 4
        return minOf(allotment.toLong(), ceiling).toInt()
    }

    internal fun backBufferMs(
        targetBufferBytes: Int,
        assumedBitrateKbps: Int,
        seekStepMs: Int,
        backBufferShare: Double,
    ): Int {
        val budgetBytes = targetBufferBytes * backBufferShare
        // Converts kbps to bytes per millisecond; the 8,000 kbps default gives 1,000 bytes/ms.
        val bytesPerMs = assumedBitrateKbps * 1_000.0 / 8.0 / 1_000.0
        val fitMs = (budgetBytes / bytesPerMs).toInt()
        val capped = fitMs.coerceAtMost(BACK_BUFFER_CEILING_MS)

        // Example: a 48 MB target with share 0.5 gives 25,165,824 bytes, which at 1,000 bytes/ms
        // is 25,165 ms. A 10 s seek step needs 15,000 ms, so the value is kept; a 30 s step needs
        // 35,000 ms, so the back buffer becomes 0.
        return if (capped < seekStepMs + BACK_BUFFER_STEP_MARGIN_MS) 0 else capped
    }
}
