package com.velmevik.main.player.timeshift

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

/** Job 4's rules: when the local pause ring records a live channel, and when it passes through. */
@RunWith(RobolectricTestRunner::class)
class TimeshiftRulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val memory = TimeshiftPolicy.DeviceMemory(
        4096L * TimeshiftPolicy.MIB, 2048L * TimeshiftPolicy.MIB, 200L * TimeshiftPolicy.MIB, 512, 512, false)
    private var opened = 0

    /** MPEG-TS packets (sync byte 0x47), a few per read, like a live stream. */
    private fun tsSource(valid: Boolean = true) = object : TimeshiftRecorder.TimeshiftByteSource {
        @Volatile var closed = false
        override fun read(target: ByteArray): Int {
            if (closed) return -1
            Thread.sleep(5)
            if (!valid) throw IOException("stream is not MPEG-TS")
            val n = minOf(target.size, 188 * 20)
            for (i in 0 until n) target[i] = if (i % 188 == 0) 0x47 else i.toByte()
            return n
        }
        override fun bytesExpectedSinceMs(): Long = System.nanoTime() / 1_000_000L
        override fun reconnectNow() {}
        override fun close() { closed = true }
    }

    private fun install(valid: Boolean = true, timeoutMs: Long = 3_000L) {
        TimeshiftRuntime.installForTests(memory, folder.root, { _, _, _ -> opened++; tsSource(valid) },
            { TimeshiftRing(4L * 1024 * 1024, 2_000_000L, folder.root, "t${System.nanoTime()}",
                { 10L * 1024 * 1024 * 1024 }, segmentBytes = 256 * 1024) }, timeoutMs)
    }

    @Before
    fun setUp() = TimeshiftRuntime.resetForTests()

    @After
    fun tearDown() = TimeshiftRuntime.resetForTests()

    @Test
    fun liveChannelWithoutArchiveIsRecordedPausedOnDiskAndReturnsToLive() {
        install()
        val url = TimeshiftRuntime.attachOrPassThrough(7, 0, "http://s1.new.media-service.example/7/mpegts")
        assertTrue(url, url.startsWith("anyplayer2-timeshift://7?s="))
        assertTrue(TimeshiftRuntime.isRecorderRunningForTests())
        assertTrue(TimeshiftRuntime.recordedWindowMs(7) != null)
        // Pause keeps recording on disk; going back to live drops the paused window.
        assertTrue(TimeshiftRuntime.startDiskLevel(7))
        assertTrue(TimeshiftRuntime.isDiskActive(7))
        assertTrue(TimeshiftRuntime.returnToLive(7))
        assertFalse(TimeshiftRuntime.isDiskActive(7))
        // Another channel replaces the session: the old locator no longer resolves.
        val other = TimeshiftRuntime.attachOrPassThrough(8, 0, "http://s1.new.media-service.example/8/mpegts")
        assertTrue(other.startsWith("anyplayer2-timeshift://8?s="))
        assertEquals(-1L, TimeshiftRuntime.activeSessionToken(7))
        assertTrue(TimeshiftRuntime.activeSessionToken(8) > 0)
    }

    @Test
    fun providerArchiveOrRefusedStreamPlaysDirect() {
        install()
        val direct = "http://s1.new.media-service.example/9/mpegts"
        // A channel with provider archive never takes the ring.
        assertEquals(direct, TimeshiftRuntime.attachOrPassThrough(9, 3, direct))
        assertEquals(0, opened)
        // A stream that is not MPEG-TS is refused and stays refused while the user stays on it.
        install(valid = false)
        assertEquals(direct, TimeshiftRuntime.attachOrPassThrough(9, 0, direct))
        assertFalse(TimeshiftRuntime.hasActiveSessionForTests())
        val before = opened
        assertEquals(direct, TimeshiftRuntime.attachOrPassThrough(9, 0, direct))
        assertEquals(before, opened)
        // Coming back from another channel tries again.
        install()
        TimeshiftRuntime.attachOrPassThrough(10, 0, "http://s1.new.media-service.example/10/mpegts")
        assertTrue(TimeshiftRuntime.attachOrPassThrough(9, 0, direct).startsWith("anyplayer2-timeshift://9"))
    }

    @Test
    fun ringUrlPlaysUnboundedFromItsPointAndEndsWhereTheWriterReconnected() {
        val ring = TimeshiftRing(1L shl 20, 2_000_000L, folder.root, "r", { 10L shl 30 }, segmentBytes = 64 * 1024)
        ring.append(ByteArray(100) { 1 }, 1_000L, 0L)
        ring.append(ByteArray(100) { 2 }, 2_000L, 1_000L)
        ring.markDiscontinuity()
        ring.append(ByteArray(100) { 3 }, 3_000L, 2_000L)
        val source = TimeshiftRingDataSource.Factory({ ring }, 100L).createDataSource()
        val buffer = ByteArray(300)
        // No length for the player: a live ring has no end but a segment's.
        assertEquals(C.LENGTH_UNSET.toLong(), source.open(DataSpec(Uri.parse("anyplayer2-timeshift://7?s=1&t=2500"))))
        assertEquals(100, source.read(buffer, 0, 300))
        assertEquals(2.toByte(), buffer[0])
        assertEquals(C.RESULT_END_OF_INPUT, source.read(buffer, 0, 300))
        // The player goes on from the next segment, which an offset locator opens even with an older time.
        assertArrayEquals(longArrayOf(200L, 3_000L), ring.resumeAfterEndedSegment())
        source.open(DataSpec(Uri.parse("anyplayer2-timeshift://7?s=1&t=1000&o=200")))
        assertEquals(100, source.read(buffer, 0, 300))
        assertEquals(3.toByte(), buffer[0])
        source.close()
    }

    @Test
    fun aPacketThatTheFeederReadsAfterTheRingIsReleasedIsDropped() {
        val ring = TimeshiftRing(1L shl 20, 2_000_000L, folder.root, "x", { 10L shl 30 }, segmentBytes = 64 * 1024)
        ring.append(ByteArray(100) { 1 }, 1_000L, 0L)
        // The player exits while the feeder still holds its last read.
        ring.release()
        ring.append(ByteArray(100) { 2 }, 2_000L, 1_000L)
        assertEquals(0L, ring.heldMemoryBytes)
    }

    @Test
    fun aStreamThatDropsBeforeItsFirstByteIsRetriedAfterTheShortInterval() {
        var now = 0L
        var connects = 0
        val source = TimeshiftNetworkSource({ "http://s1.new.media-service.example/7/mpegts" }, {
            connects++
            object : TimeshiftNetworkSource.Transport {
                override fun read(target: ByteArray, offset: Int, length: Int) = -1
                override fun close() {}
            }
        }, elapsedMs = { now }, jitterMs = { 0L }, idleSliceMs = 1L)
        val buffer = ByteArray(188)
        // Connects at 0 and the server hangs up before any byte.
        assertEquals(0, source.read(buffer))
        assertEquals(1, connects)
        now = TimeshiftNetworkSource.EARLY_RECONNECT_MIN_INTERVAL_MS
        source.read(buffer)
        assertEquals(2, connects)
        source.close()
    }
}
