/*
 * Volatile fields are the only link between the copy thread, the watchdog thread and callers.
 * onChannelChanged sets stopped and closes the source, which ends both loops. A recorder starts at
 * most once. Every callback except memoryBudgetProvider runs on the copy thread.
 */
package com.velmevik.main.player.timeshift

import com.velmevik.main.L
import java.io.Closeable
import java.io.IOException

/**
 * Копирует байты сетевого источника в [TimeshiftRing] на своём потоке; сторож переподключает
 * источник, когда соединение есть, а байтов нет дольше [STALL_TIMEOUT_MS].
 */
class TimeshiftRecorder(
    private val ring: TimeshiftRing,
    private val memoryBudgetProvider: (Long) -> Long,
    private val onDataActivity: (Long) -> Unit,
    private val onBytesFlowing: () -> Unit,
    private val onStreamRefused: () -> Unit,
    private val onStreamCompleted: () -> Unit
) {
    /** Источник байтов записи: [read] возвращает 0, пока данных нет, и -1 в конце потока. */
    interface TimeshiftByteSource : Closeable {
        @Throws(IOException::class)
        fun read(target: ByteArray): Int
        fun bytesExpectedSinceMs(): Long
        fun reconnectNow()
    }

    data class Snapshot(val running: Boolean, val bytesWritten: Long)

    @Volatile private var running = false
    @Volatile private var stopped = false
    @Volatile private var bytesWritten = 0L
    /**
     * MIN_VALUE until the first chunk, so the stall check first measures from the source's own
     * time.
     */
    @Volatile private var lastBytesMs = Long.MIN_VALUE
    private var source: TimeshiftByteSource? = null

    fun snapshot(): Snapshot = Snapshot(running, bytesWritten)

    /** Запускает копирование; false, если запись уже запускалась. */
    @Synchronized
    fun start(byteSource: TimeshiftByteSource): Boolean {
        // source is never cleared, so after one start, or after a stop, every later call returns
        // false.
        if (source != null || stopped) return false
        source = byteSource
        running = true
        Thread({ copy(byteSource) }, "anyplayer2-timeshift-recorder").apply { isDaemon = true }.start()
        Thread({ watch(byteSource) }, "anyplayer2-timeshift-watchdog").apply { isDaemon = true }.start()
        return true
    }

    private fun copy(byteSource: TimeshiftByteSource) {
        // 188 × 348 = 65,424 bytes per read.
        val buffer = ByteArray(READ_BYTES)
        try {
            while (!stopped) {
                val read = byteSource.read(buffer)
                if (read < 0) break
                // 0 means no data yet; a chunk read after a stop is dropped.
                if (read == 0 || stopped) continue
                // Copied because the read buffer is reused on the next pass.
                ring.append(buffer.copyOf(read), System.currentTimeMillis(), elapsedMs())
                lastBytesMs = elapsedMs()
                bytesWritten += read
                onDataActivity(bytesWritten)
                // True only on the first chunk, when the total equals that chunk's size. Later
                // totals always exceed a single read, so onBytesFlowing fires once.
                if (bytesWritten == read.toLong()) onBytesFlowing()
            }
        } catch (error: Exception) {
            // After a stop, the error comes from closing the source and is not reported as a
            // refusal.
            if (!stopped) {
                L.log(TAG, "copy(): поток отклонён: $error", "PlayVideo", 4)
                onStreamRefused()
            }
        } finally {
            // running goes false on every exit, which ends the watch loop. onStreamCompleted
            // follows refusals and stops too.
            running = false
            try {
                byteSource.close()
            } catch (_: Exception) {
            }
            onStreamCompleted()
        }
    }

    private fun watch(byteSource: TimeshiftByteSource) {
        while (running && !stopped) {
            try {
                Thread.sleep(WATCH_PERIOD_MS)
            } catch (_: InterruptedException) {
                return
            }
            val since = maxOf(byteSource.bytesExpectedSinceMs(), lastBytesMs)
            // MIN_VALUE from the source skips the check. E.g. expected since 10,000 ms, last bytes
            // at 15,000 ms, now 24,000 ms: 9,000 ms exceeds 8,000, so it reconnects.
            if (byteSource.bytesExpectedSinceMs() != Long.MIN_VALUE && elapsedMs() - since > STALL_TIMEOUT_MS) {
                byteSource.reconnectNow()
            }
        }
    }

    /** Останавливает запись при смене канала; кольцо освобождает владелец. */
    fun onChannelChanged() {
        // Set before closing, so the copy thread treats the close's error as a stop and not a
        // refusal.
        stopped = true
        val current = synchronized(this) { source }
        try {
            current?.close()
        } catch (_: Exception) {
        }
    }

    fun onTrimMemory(level: Int) {
        L.log(TAG, "onTrimMemory(): level = $level", "PlayVideo")
        // The budget is computed from the bytes the ring holds at this moment.
        ring.trimMemory(memoryBudgetProvider(ring.heldMemoryBytes))
    }

    fun onPause(): Boolean = running && ring.startDiskLevel()

    fun onReturnToLive(): Boolean = ring.returnToLive()

    fun requestReconnect(): Boolean {
        val current = synchronized(this) { source }
        // False before start and after the copy thread has ended.
        if (!running || current == null) return false
        current.reconnectNow()
        return true
    }

    private fun elapsedMs(): Long = System.nanoTime() / 1_000_000L

    private companion object {
        const val TAG = "TimeshiftRecorder"
        const val READ_BYTES = 188 * 348
        const val WATCH_PERIOD_MS = 1_000L
        const val STALL_TIMEOUT_MS = 8_000L
    }
}
