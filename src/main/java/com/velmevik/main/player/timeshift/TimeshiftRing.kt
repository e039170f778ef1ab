package com.velmevik.main.player.timeshift

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.nio.Buffer
import java.nio.ByteBuffer
import kotlin.jvm.JvmStatic

/**
 * Two-level timeshift buffer for a media stream.
 *
 * New bytes go into a bounded memory ring; after [startDiskLevel] they go into a ring file on
 * disk that grows in [diskGrowthBytes] steps while free space above [RESERVE_BYTES] allows.
 * Both levels are addressed by an ever-increasing stream offset and indexed by wall-clock time,
 * so readers can be opened at a wall-clock time or at a stream offset. Older data is
 * overwritten like a ring buffer.
 *
 * A [Reader] stops at the next discontinuity after its start point. Reads block up to the
 * reader's wait timeout for new data. All state is guarded by this instance's monitor.
 */
class TimeshiftRing(
    memoryBytes: Long,
    private val bitrateBitsPerSecond: Long,
    private val directory: File,
    private val sessionId: String,
    /** Free bytes on the storage holding [directory]; polled again while the disk ring grows. */
    private val availableDiskBytes: () -> Long,
    private val segmentBytes: Int = DEFAULT_SEGMENT_BYTES,
    private val diskGrowthBytes: Long = DISK_GROWTH_BYTES,
    private val openDisk: (File) -> RandomAccessFile = { RandomAccessFile(it, "rw") }
) : AutoCloseable {
    /** One indexed packet: its wall-clock stamp, stream offset and where its bytes are stored. */
    data class IndexPoint(
        val wallClockMs: Long,
        val streamOffset: Long,
        val address: Address,
        /** True when a discontinuity was marked before this packet. */
        val discontinuityBefore: Boolean
    )

    enum class Level { MEMORY, DISK }

    data class Address(val level: Level, val offset: Long)

    /** One stream reader positioned at a timeshift point. Close when playback moves on. */
    inner class Reader internal constructor(
        internal val targetWallClockMs: Long?,
        internal val targetStreamOffset: Long?,
        internal val relativePosition: Long,
        internal val waitTimeoutMs: Long,
        internal val openedGeneration: Long,
        /** Increasing id of this reader. */
        internal val epoch: Long
    ) : AutoCloseable {
        internal var cursor: Long? = null
        internal var boundaryOffset: Long? = null
        internal var boundaryScanOffset: Long? = null
        internal var endOfSegment = false
        internal var segmentStartOffset: Long? = null
        @Volatile internal var anchorWallClockMs = NO_ANCHOR_MS
        @Volatile internal var closed = false

        /**
         * Wall clock of the indexed point this reader started at. [Long.MIN_VALUE] until the
         * first read resolves the start point.
         */
        val anchorMs: Long get() = anchorWallClockMs

        @Throws(IOException::class)
        fun read(target: ByteArray, offset: Int, length: Int): Int =
            readForReader(this, target, offset, length)

        /**
         * Waiting reads are woken so they see the closed flag and throw.
         */
        override fun close() {
            closed = true
            forgetReader(this)
            signalReaders()
        }

    }

    private var generation = 0L
    private var readerEpochCounter = 0L
    private var activeReader: Reader? = null

    // Negative sizes become 0, and the memory level is capped at one hour at the bitrate. For
    // example, 8,000,000 bps gives 3,600,000,000 bytes.
    private var memoryCapacity = minOf(maxOf(memoryBytes, 0L), maxWindowBytes(bitrateBitsPerSecond))
    private val segments = ArrayList<ByteBuffer>()
    private var disk: RandomAccessFile? = null
    /** Max bytes the disk ring may grow to (set when the disk level starts). */
    private var diskBudget = 0L
    private var diskCapacity = 0L
    private var diskBytesWritten = 0L
    private var diskGrowthStopped = false
    private var nextDiskExistenceCheckBytes = 0L
    private val index = ArrayList<IndexPoint>()
    private var streamBytes = 0L
    private var memoryFirstStreamOffset = 0L
    private var diskFirstStreamOffset = -1L
    private var pendingDiscontinuity = false
    private var wallBaseMs = Long.MIN_VALUE
    private var elapsedBaseMs = 0L
    private var elapsedAnchored = false
    private var lastWallSampleMs = 0L
    private var lastStampMs = Long.MIN_VALUE

    /** Stream offset where the current segment is known to end ([ReaderState.SEGMENT_ENDED]). */
    private var lastEndedSegmentOffset = -1L

    init {
        require(segmentBytes > 0)
        require(diskGrowthBytes > 0L)
        require(bitrateBitsPerSecond > 0L)
        allocateMemorySegments()
    }

    val isDiskActive: Boolean get() = disk != null
    val file: File get() = File(directory, "$sessionId.ts")
    val points: List<IndexPoint> @Synchronized get() = index.toList()
    val oldestStreamOffset: Long @Synchronized get() = index.firstOrNull()?.streamOffset ?: streamBytes
    val newestStreamOffset: Long get() = streamBytes
    val memoryCapacityBytes: Long get() = memoryCapacity
    val segmentSizeBytes: Long get() = segmentBytes.toLong()
    val memorySegmentCount: Int @Synchronized get() = segments.size
    val heldMemoryBytes: Long @Synchronized get() = segments.sumOf { it.capacity().toLong() }
    val diskCapacityBytes: Long get() = diskCapacity
    val diskWrittenBytes: Long @Synchronized get() = diskBytesWritten
    val isDiskGrowthStopped: Boolean @Synchronized get() = diskGrowthStopped
    val memoryWindowBytes: Long @Synchronized get() = minOf(memoryCapacity, maxOf(0L, streamBytes - memoryFirstStreamOffset))
    val oldestWallClockMs: Long @Synchronized get() = index.firstOrNull()?.wallClockMs ?: Long.MIN_VALUE
    val newestWallClockMs: Long @Synchronized get() = index.lastOrNull()?.wallClockMs ?: Long.MIN_VALUE

    /** The live reader's [Reader.anchorMs], or [Long.MIN_VALUE] while no usable reader is open. */
    val readerAnchorWallClockMs: Long @Synchronized get() = readerAnchorSnapshot()[1]

    /**
     * `[epoch, anchorMs]` of the live reader as one consistent pair, or `[-1, MIN_VALUE]`
     * with no usable one.
     */
    @Synchronized
    fun readerAnchorSnapshot(): LongArray {
        val reader = activeReader
        // The epoch and the anchor are read under one lock so callers get a matching pair.
        return if (reader != null && !reader.closed && reader.openedGeneration == generation) {
            longArrayOf(reader.epoch, reader.anchorMs)
        } else {
            longArrayOf(-1L, NO_ANCHOR_MS)
        }
    }

    /**
     * Wall clock of the first indexed point at or after where the last reader segment ended,
     * or [Long.MIN_VALUE] when there is none.
     */
    @Synchronized
    fun resumeAfterEndedSegmentMs(): Long = resumeAfterEndedSegment()[1]

    /**
     * [streamOffset, wallClockMs] of the first indexed point at or after where the last reader
     * segment ended, or [Long.MIN_VALUE, Long.MIN_VALUE].
     */
    @Synchronized
    fun resumeAfterEndedSegment(): LongArray {
        if (lastEndedSegmentOffset < 0) return longArrayOf(Long.MIN_VALUE, Long.MIN_VALUE)
        val point = index.firstOrNull { it.streamOffset >= lastEndedSegmentOffset }
            ?: return longArrayOf(Long.MIN_VALUE, Long.MIN_VALUE)
        return longArrayOf(point.streamOffset, point.wallClockMs)
    }

    /** Stops retaining more than [keepBytes] in the memory level. */
    @Synchronized
    fun trimMemory(keepBytes: Long) {
        val newCapacity = keepBytes.coerceAtLeast(0L)
        if (newCapacity >= memoryCapacity) return

        // First drop segments that hold no retained bytes.
        releaseUnusedSegments(newCapacity)
        if (newCapacity >= memoryCapacity) return
        // Shrinking by less than one segment is ignored.
        if (memoryCapacity - newCapacity < segmentBytes) return

        memoryCapacity = newCapacity
        // The ring is rebuilt at the new size, with the last segment possibly smaller. For
        // example, 20 MiB with 8 MiB segments gives 8, 8 and 4 MiB.
        segments.clear()
        allocateMemorySegments()
        // Memory addresses mean nothing in the new segments, so only disk points survive.
        index.removeAll { it.address.level == Level.MEMORY }
        memoryFirstStreamOffset = streamBytes
        if (!isDiskActive) {
            // The memory window is gone, so the next packet starts a new segment.
            pendingDiscontinuity = true
        }
        // Readers opened before this point now fail, since memory offsets changed.
        generation += 1L
        signalReaders()
    }

    private fun releaseUnusedSegments(requestedKeepBytes: Long) {
        // Only before the memory ring has wrapped, while the recorded bytes fill its first segments.
        if (memoryFirstStreamOffset != 0L || segments.isEmpty()) return
        val firstDiskBackedOffset = if (isDiskActive) maxOf(diskFirstStreamOffset, 0L) else streamBytes
        if (firstDiskBackedOffset > memoryCapacity) return
        val diskDemand = maxOf(firstDiskBackedOffset, requestedKeepBytes.coerceAtLeast(0L))
        // This is the number of segments covering bytes held only in memory, or the requested size
        // if larger. For example, 10 MiB not on disk, a 4 MiB request and 8 MiB segments keep 2
        // segments.
        val keptSegments = maxOf(1L, (diskDemand + segmentBytes - 1L) / segmentBytes)
        if (keptSegments >= segments.size) return

        val newCapacity = minOf(memoryCapacity, keptSegments * segmentBytes)
        if (newCapacity >= memoryCapacity) return
        // Segments are removed from the end, where no retained bytes lie.
        while (segments.size > keptSegments) segments.removeAt(segments.lastIndex)
        memoryCapacity = newCapacity
    }

    /** Marks the next appended packet as starting a new segment. */
    @Synchronized
    fun markDiscontinuity() {
        pendingDiscontinuity = true
    }

    /**
     * Opens at the latest point with a wall-clock ≤ [wallClockMs] (the oldest point when there
     * is none), or at the newest point when [wallClockMs] is null.
     */
    @Synchronized
    fun openReader(
        wallClockMs: Long?,
        relativePosition: Long = 0L,
        waitTimeoutMs: Long = DEFAULT_READER_WAIT_TIMEOUT_MS
    ): Reader = open(wallClockMs, null, relativePosition, waitTimeoutMs)

    /** Opens at the first indexed point at or after [streamOffset], or at the newest point. */
    @Synchronized
    fun openReaderAtOffset(
        streamOffset: Long,
        relativePosition: Long = 0L,
        waitTimeoutMs: Long = DEFAULT_READER_WAIT_TIMEOUT_MS
    ): Reader = open(null, streamOffset, relativePosition, waitTimeoutMs)

    private fun open(
        wallClockMs: Long?,
        streamOffset: Long?,
        relativePosition: Long,
        waitTimeoutMs: Long
    ): Reader {
        require(relativePosition >= 0L)
        require(waitTimeoutMs >= 0L)
        val reader = Reader(
            wallClockMs, streamOffset, relativePosition, waitTimeoutMs,
            generation, ++readerEpochCounter
        )
        // Only the latest reader is tracked. An earlier reader can still read, but readerState and
        // the anchor snapshot no longer report it.
        activeReader = reader
        return reader
    }

    /** The latest indexed point whose wall clock is not after [wallClockMs], or null. */
    @Synchronized
    fun seek(wallClockMs: Long): IndexPoint? {
        var best: IndexPoint? = null
        for (point in index) {
            // Wall clocks in the index never decrease, so the first later point ends the search.
            if (point.wallClockMs > wallClockMs) break
            best = point
        }
        return best
    }

    /**
     * Switches new writes to a ring file at [file], which may grow to at most [diskBudgetBytes]
     * of the current free space. Data already in memory stays readable.
     *
     * @return true when the disk level is active, false when there is no budget for it or the
     * file could not be opened.
     */
    @Synchronized
    fun startDiskLevel(): Boolean {
        if (isDiskActive) return true
        directory.mkdirs()
        // The retained memory window is subtracted so both levels together stay within one hour at
        // the bitrate.
        val capacity = diskBudgetBytes(availableDiskBytes(), bitrateBitsPerSecond, memoryWindowBytes)
        if (capacity == 0L) return false

        try {
            diskBudget = capacity
            diskCapacity = 0L
            // The disk level starts at the current stream position; earlier bytes stay in memory.
            diskFirstStreamOffset = streamBytes
            diskBytesWritten = 0L
            diskGrowthStopped = false
            // The first existence check runs after one growth step of writes.
            nextDiskExistenceCheckBytes = diskGrowthBytes
            disk = openDisk(file)
        } catch (_: Exception) {
            // This resets the partially set disk fields and removes any created file.
            closeAndDeleteDisk()
            return false
        }
        return true
    }

    /**
     * Drops the disk level and all buffered data when the disk level is active.
     *
     * @return false when the disk level was not active.
     */
    @Synchronized
    fun returnToLive(): Boolean {
        if (disk == null) return false
        closeAndDeleteDisk()
        resetKeepingMemory()
        return true
    }

    /** Drops the index, readers and timeline while keeping the allocated memory segments. */
    private fun resetKeepingMemory() {
        index.clear()
        streamBytes = 0L
        memoryFirstStreamOffset = 0L
        diskFirstStreamOffset = -1L
        diskBytesWritten = 0L
        pendingDiscontinuity = false
        clearTimeline()
        activeReader = null
        lastEndedSegmentOffset = -1L
        generation += 1L
        signalReaders()
    }

    /** Drops the disk level and all buffered data, keeping the memory segments. */
    @Synchronized
    fun resetForNextTimeshiftChannel() {
        closeAndDeleteDisk()
        resetKeepingMemory()
    }

    /** Deletes the disk level and frees all memory segments and buffered data. */
    @Synchronized
    fun release() {
        closeAndDeleteDisk()
        segments.clear()
        memoryCapacity = 0L
        index.clear()
        streamBytes = 0L
        memoryFirstStreamOffset = 0L
        activeReader = null
        lastEndedSegmentOffset = -1L
        clearTimeline()
        generation += 1L
        signalReaders()
    }

    override fun close() = release()

    private fun clearTimeline() {
        wallBaseMs = Long.MIN_VALUE
        elapsedBaseMs = 0L
        elapsedAnchored = false
        lastWallSampleMs = 0L
        lastStampMs = Long.MIN_VALUE
    }

    /** Appends a packet stamped from the producer's elapsed clock. */
    @Synchronized
    @Throws(IOException::class)
    fun append(packet: ByteArray, wallClockMs: Long, elapsedMs: Long) {
        appendStamped(packet, wallClockMs, elapsedMs, hasElapsed = true)
    }

    /** Appends a packet stamped from the wall clock only. */
    @Synchronized
    @Throws(IOException::class)
    fun appendSynthetic(packet: ByteArray, wallClockMs: Long) {
        appendStamped(packet, wallClockMs, 0L, hasElapsed = false)
    }

    private fun appendStamped(packet: ByteArray, wallClockMs: Long, elapsedMs: Long, hasElapsed: Boolean) {
        if (packet.isEmpty()) return
        val stampMs = nextStamp(wallClockMs, elapsedMs, hasElapsed)
        var level = if (isDiskActive) Level.DISK else Level.MEMORY
        val offset = try {
            if (level == Level.MEMORY) writeMemory(packet) else writeDisk(packet)
        } catch (error: Exception) {
            // A memory write failure is not recoverable here and propagates to the caller.
            if (level != Level.DISK) throw error
            // Seamless only while nothing was written to disk; otherwise memory restarts
            // with a discontinuity.
            fallBackToMemory(seamless = diskBytesWritten == 0L)
            level = Level.MEMORY
            writeMemory(packet)
        }
        // The point is recorded at the stream offset before this packet is counted.
        index += IndexPoint(stampMs, streamBytes, Address(level, offset), pendingDiscontinuity)
        pendingDiscontinuity = false
        lastStampMs = stampMs
        lastWallSampleMs = wallClockMs
        streamBytes += packet.size
        pruneIndex()
        signalReaders()
    }

    private fun nextStamp(wallClockMs: Long, elapsedMs: Long, hasElapsed: Boolean): Long {
        if (wallBaseMs == Long.MIN_VALUE) {
            // The first packet anchors both clocks.
            wallBaseMs = wallClockMs
            elapsedBaseMs = elapsedMs
            elapsedAnchored = hasElapsed
            return wallClockMs
        }
        val stampMs = when {
            !hasElapsed || !elapsedAnchored -> {
                if (hasElapsed) {
                    // First elapsed sample after wall-only packets: continue from the last stamp.
                    elapsedAnchored = true
                    // The elapsed clock is rebased onto the last stamp so the timeline neither
                    // jumps nor repeats.
                    wallBaseMs = lastStampMs
                    elapsedBaseMs = elapsedMs
                    lastStampMs
                } else {
                    // Wall-only: advance by the wall clock, never backwards.
                    lastStampMs + maxOf(0L, wallClockMs - lastWallSampleMs)
                }
            }
            // Elapsed-driven: offset from the anchored base.
            else -> wallBaseMs + (elapsedMs - elapsedBaseMs)
        }
        // Stamps never decrease. seek and its early break rely on this ordering.
        return maxOf(stampMs, lastStampMs)
    }

    @Synchronized
    @Throws(IOException::class)
    private fun readForReader(reader: Reader, target: ByteArray, targetOffset: Int, targetLength: Int): Int {
        // This is written as a subtraction so that offset plus length cannot overflow Int.
        require(targetOffset >= 0 && targetLength >= 0 && targetOffset <= target.size - targetLength)
        if (targetLength == 0) return 0 // never consume or skip buffered timeshift data
        // The deadline is fixed once per call, so all waits in the loop together stay within the
        // reader's timeout.
        val deadline = System.nanoTime() + reader.waitTimeoutMs * NANOS_PER_MILLISECOND
        while (true) {
            checkReaderActive(reader)
            if (reader.endOfSegment) return RESULT_END_OF_INPUT

            if (reader.cursor == null) {
                val start = initialPoint(reader)
                if (start != null) {
                    reader.segmentStartOffset = start.streamOffset
                    reader.boundaryScanOffset = start.streamOffset
                    // relativePosition is a byte distance from the resolved start point and may
                    // move the cursor past later points.
                    reader.cursor = start.streamOffset + reader.relativePosition
                    // Anchor at the resolved start point rather than the requested target.
                    reader.anchorWallClockMs = start.wallClockMs
                }
            }

            val cursor = reader.cursor
            if (cursor != null) {
                // Bytes below the oldest indexed point were evicted; the reader's segment ends there.
                val oldest = index.firstOrNull()?.streamOffset
                if (oldest != null && cursor < oldest) {
                    reader.endOfSegment = true
                    // This records where the segment ended, for resumeAfterEndedSegment.
                    lastEndedSegmentOffset = cursor
                    return RESULT_END_OF_INPUT
                }

                updateBoundary(reader)
                val boundary = reader.boundaryOffset
                if (boundary != null && cursor >= boundary) {
                    reader.endOfSegment = true
                    // The segment ends at the next discontinuity.
                    lastEndedSegmentOffset = boundary
                    return RESULT_END_OF_INPUT
                }

                if (cursor < streamBytes) {
                    val pointIndex = floorPointIndex(cursor)
                    if (pointIndex < 0) throw IOException("Timeshift cursor is outside the indexed window")
                    val point = index[pointIndex]
                    val nextPoint = index.getOrNull(pointIndex + 1)?.streamOffset ?: streamBytes
                    // A read never crosses the next index point, because consecutive packets may
                    // sit on different levels or ring positions. It also never crosses the segment
                    // boundary.
                    val readLimit = minOf(streamBytes, minOf(nextPoint, boundary ?: Long.MAX_VALUE))
                    val available = minOf(targetLength.toLong(), readLimit - cursor).toInt()
                    if (available > 0) {
                        readPhysical(point, cursor - point.streamOffset, target, targetOffset, available)
                        reader.cursor = cursor + available
                        return available
                    }
                }
            }
            awaitReaderData(reader, deadline)
        }
    }

    private fun initialPoint(reader: Reader): IndexPoint? {
        if (index.isEmpty()) return null
        reader.targetStreamOffset?.let { target ->
            return index.firstOrNull { it.streamOffset >= target } ?: index.last()
        }
        reader.targetWallClockMs?.let { target ->
            return seek(target) ?: index.first()
        }
        return index.last()
    }

    private fun floorPointIndex(streamOffset: Long): Int {
        var low = 0
        var high = index.lastIndex
        var result = -1
        while (low <= high) {
            val middle = (low + high) ushr 1
            // This binary search relies on stream offsets increasing along the index.
            if (index[middle].streamOffset <= streamOffset) {
                result = middle
                low = middle + 1
            } else high = middle - 1
        }
        return result
    }

    private fun updateBoundary(reader: Reader) {
        if (reader.boundaryOffset != null) return
        val segmentStart = reader.segmentStartOffset ?: return
        var scannedThrough = reader.boundaryScanOffset ?: segmentStart
        // The scan resumes after the last point already checked, so each read only looks at newly
        // appended points. An evicted scan position gives -1 and the scan restarts at the first
        // point.
        for (point in index.subList(floorPointIndex(scannedThrough) + 1, index.size)) {
            scannedThrough = point.streamOffset
            // The start point's own discontinuity flag does not end the segment; only a later
            // flagged point does.
            if (point.discontinuityBefore && point.streamOffset > segmentStart) {
                reader.boundaryOffset = point.streamOffset
                break
            }
        }
        reader.boundaryScanOffset = scannedThrough
    }

    @Throws(IOException::class)
    private fun readPhysical(point: IndexPoint, delta: Long, target: ByteArray, targetOffset: Int, targetLength: Int) {
        val capacity = if (point.address.level == Level.MEMORY) memoryCapacity else diskCapacity
        if (capacity <= 0L) throw IOException("Timeshift storage level is no longer available")
        // A packet's bytes are contiguous modulo the level's capacity. For example, capacity 100,
        // address 95 and delta 10 start at physical 5.
        var physical = (point.address.offset + delta) % capacity
        var outputOffset = targetOffset
        var remaining = targetLength
        while (remaining > 0) {
            val chunk = minOf(remaining.toLong(), capacity - physical).toInt()
            if (point.address.level == Level.MEMORY) {
                readMemory(physical, target, outputOffset, chunk)
            } else {
                val backing = disk ?: throw IOException("Timeshift disk level is no longer available")
                backing.seek(physical)
                val read = backing.read(target, outputOffset, chunk)
                if (read != chunk) throw IOException("Unexpected end of timeshift disk ring")
            }
            outputOffset += chunk
            remaining -= chunk
            physical = (physical + chunk) % capacity
        }
    }

    private fun readMemory(physicalOffset: Long, target: ByteArray, targetOffset: Int, targetLength: Int) {
        var physical = physicalOffset
        var outputOffset = targetOffset
        var remaining = targetLength
        while (remaining > 0) {
            val segment = segments[(physical / segmentBytes).toInt()]
            val position = (physical % segmentBytes).toInt()
            val chunk = minOf(remaining, segment.capacity() - position)
            // A duplicate has its own position, so the shared segment buffer's position is never
            // changed.
            segment.duplicate().apply {
                (this as Buffer).position(position)
                get(target, outputOffset, chunk)
            }
            outputOffset += chunk
            remaining -= chunk
            physical = (physical + chunk) % memoryCapacity
        }
    }

    @Throws(InterruptedIOException::class)
    private fun checkReaderActive(reader: Reader) {
        if (reader.closed) throw InterruptedIOException("Timeshift reader closed")
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Timeshift reader interrupted")
        // Any reset, trim or release bumps generation, so reads from older readers fail instead of
        // reading reused addresses.
        if (reader.openedGeneration != generation) throw InterruptedIOException("Timeshift session changed")
    }

    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    @Throws(InterruptedIOException::class)
    private fun awaitReaderData(reader: Reader, deadline: Long) {
        val remaining = deadline - System.nanoTime()
        if (remaining <= 0L) throw InterruptedIOException("Timed out waiting for timeshift data")
        // The wait is split into slices of at most 500 ms and at least 1 ms, because
        // Object.wait(0) would block with no timeout.
        val waitMs = minOf(READER_WAIT_SLICE_MS, maxOf(1L, remaining / NANOS_PER_MILLISECOND))
        try {
            // The monitor is held by the synchronized caller.
            (this as java.lang.Object).wait(waitMs)
        } catch (_: InterruptedException) {
            // The interrupt flag is restored before the exception is thrown.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("Timeshift reader interrupted")
        }
        checkReaderActive(reader)
    }

    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    @Synchronized
    private fun signalReaders() {
        (this as java.lang.Object).notifyAll()
    }

    private fun allocateMemorySegments() {
        var remaining = memoryCapacity
        while (remaining > 0L) {
            val size = minOf(remaining, segmentBytes.toLong()).toInt()
            segments += ByteBuffer.allocateDirect(size)
            remaining -= size.toLong()
        }
    }

    private fun writeMemory(packet: ByteArray): Long {
        // With no memory level the packet is not stored, and reading its point fails in
        // readPhysical.
        if (memoryCapacity == 0L) return 0L
        // The memory ring is addressed by stream offset modulo capacity. This is why memory writes
        // are only continuous with the stream position they were made at.
        var physical = streamBytes % memoryCapacity
        val start = physical
        var offset = 0
        while (offset < packet.size) {
            val segment = segments[(physical / segmentBytes).toInt()]
            val position = (physical % segmentBytes).toInt()
            val chunk = minOf(packet.size - offset, segment.capacity() - position)
            segment.duplicate().apply {
                (this as Buffer).position(position)
                put(packet, offset, chunk)
            }
            offset += chunk
            physical = (physical + chunk) % memoryCapacity
        }
        // This advances the oldest retained memory offset once the ring overwrites old bytes. For
        // example, capacity 100, streamBytes 90 and a 20-byte packet give 10.
        memoryFirstStreamOffset = maxOf(memoryFirstStreamOffset, streamBytes + packet.size - memoryCapacity)
        return start
    }

    @Throws(IOException::class)
    private fun writeDisk(packet: ByteArray): Long {
        val backing = checkNotNull(disk) { "disk level is not active" }
        checkDiskFileStillThere()
        // Capacity only grows while the written bytes plus this packet exceed it, so it is fixed
        // before the ring first wraps and earlier disk addresses keep their meaning.
        ensureDiskCapacity(packet.size.toLong())
        // IllegalStateException here, like IOException from the file, makes appendStamped fall
        // back to memory.
        check(diskCapacity != 0L) { "disk level has no writable capacity" }
        // The disk ring is addressed by bytes written since the disk level started, not by stream
        // offset, because the file begins at diskFirstStreamOffset.
        var physical = diskBytesWritten % diskCapacity
        val start = physical
        var offset = 0
        while (offset < packet.size) {
            // Chunks are capped at Int.MAX_VALUE so the toInt conversion cannot overflow.
            val untilWrap = minOf(diskCapacity - physical, Int.MAX_VALUE.toLong()).toInt()
            val chunk = minOf(packet.size - offset, untilWrap)
            backing.seek(physical)
            backing.write(packet, offset, chunk)
            offset += chunk
            diskBytesWritten += chunk
            physical = (physical + chunk) % diskCapacity
        }
        return start
    }

    @Throws(IOException::class)
    private fun checkDiskFileStillThere() {
        // The file is checked once per diskGrowthBytes written, not on every packet.
        if (diskBytesWritten < nextDiskExistenceCheckBytes) return
        nextDiskExistenceCheckBytes = diskBytesWritten + diskGrowthBytes
        if (!file.exists()) throw IOException("Timeshift disk file was removed from the cache")
    }

    private fun ensureDiskCapacity(nextPacketBytes: Long) {
        if (diskGrowthStopped || diskCapacity >= diskBudget) return
        val required = minOf(diskBudget, diskBytesWritten + nextPacketBytes)
        while (diskCapacity < required) {
            val growth = minOf(diskGrowthBytes, diskBudget - diskCapacity)
            // Growth stops when it would leave less than RESERVE_BYTES free. It stays stopped
            // until the disk level is closed.
            if (availableDiskBytes() - RESERVE_BYTES < growth) {
                diskGrowthStopped = true
                return
            }
            diskCapacity += growth
        }
    }

    private fun pruneIndex() {
        val oldestDiskStream = if (isDiskActive) {
            // The disk ring holds at most diskCapacity bytes ending at streamBytes, never reaching
            // before diskFirstStreamOffset. For example, with diskFirstStreamOffset 1,000,
            // streamBytes 9,000 and diskCapacity 5,000, disk points below 4,000 are overwritten.
            maxOf(diskFirstStreamOffset, streamBytes - diskCapacity)
        } else Long.MAX_VALUE
        while (index.isNotEmpty()) {
            val point = index.first()
            // Memory points are dropped once the disk ring has overwritten its own first bytes, so
            // the retained timeline stays contiguous. They are also dropped once the memory ring
            // has overwritten them.
            val evictedMemory = point.address.level == Level.MEMORY &&
                ((isDiskActive && oldestDiskStream > diskFirstStreamOffset) ||
                    point.streamOffset < memoryFirstStreamOffset)
            val evictedDisk = point.address.level == Level.DISK && point.streamOffset < oldestDiskStream
            // Pruning only removes from the front and stops at the first retained point, so the
            // index stays ordered by stream offset.
            if (evictedMemory || evictedDisk) index.removeAt(0) else break
        }
    }

    private fun closeAndDeleteDisk() {
        try {
            // Close errors are ignored so the remaining cleanup and the file deletion still run.
            disk?.close()
        } catch (_: Exception) {
        }
        disk = null
        diskBudget = 0L
        diskCapacity = 0L
        diskBytesWritten = 0L
        diskGrowthStopped = false
        nextDiskExistenceCheckBytes = 0L
        diskFirstStreamOffset = -1L
        if (file.exists()) file.delete()
    }

    private fun fallBackToMemory(seamless: Boolean) {
        closeAndDeleteDisk()
        if (seamless) return
        // Disk data is gone and memory was not written while the disk level was active, so the old
        // points no longer connect to new bytes.
        index.clear()
        memoryFirstStreamOffset = streamBytes
        // The first packet after this fallback starts a new segment, which ends open readers
        // there.
        pendingDiscontinuity = true
    }

    @Synchronized
    private fun forgetReader(reader: Reader) {
        if (activeReader === reader) activeReader = null
    }

    /** Whether the ACTIVE reader can still serve the next expected request. */
    enum class ReaderState {
        /** No reader at all, or only leftovers from an older session. */
        NONE,
        /** The reader is committed to a segment the feeder may yet grow. */
        USABLE,
        /** Eviction removed bytes below the reader's committed position, or the index is empty. */
        BEHIND_WINDOW,
        /** The reader reached the end of its segment; reads return [RESULT_END_OF_INPUT]. */
        SEGMENT_ENDED
    }

    /** Whether a client may wait on the active reader right now. */
    @Synchronized
    fun readerState(): ReaderState {
        val reader = activeReader ?: return ReaderState.NONE
        if (reader.closed || reader.openedGeneration != generation) return ReaderState.NONE
        if (reader.endOfSegment) return ReaderState.SEGMENT_ENDED
        // A reader whose start point is not resolved yet counts as usable.
        val cursor = reader.cursor ?: return ReaderState.USABLE
        val oldest = index.firstOrNull()?.streamOffset ?: return ReaderState.BEHIND_WINDOW
        if (cursor < oldest) return ReaderState.BEHIND_WINDOW
        val boundary = reader.boundaryOffset
        if (boundary != null && cursor >= boundary) return ReaderState.SEGMENT_ENDED
        return ReaderState.USABLE
    }

    companion object {
        const val NO_ANCHOR_MS = Long.MIN_VALUE

        /** Returned by [Reader.read] once the reader's segment has ended. */
        const val RESULT_END_OF_INPUT = -1
        const val MIN_WINDOW_MS = 60L * 1000L
        const val MAX_WINDOW_MS = 60L * 60L * 1000L
        const val DEFAULT_READER_WAIT_TIMEOUT_MS = 5_000L
        const val NO_READER_EPOCH = -1L

        const val DEFAULT_SEGMENT_BYTES = 8 * 1024 * 1024
        const val MIB = 1024L * 1024L
        /** Free space always left on the disk when growing the disk ring. */
        const val RESERVE_BYTES = 500L * MIB
        /** Disk ring grows and rechecks free space in this increment. */
        const val DISK_GROWTH_BYTES = 64L * MIB
        /** Headroom subtracted before splitting free memory for the memory level. */
        private const val MEMORY_RESERVE_BYTES = 150L * MIB
        private const val NANOS_PER_MILLISECOND = 1_000_000L
        private const val READER_WAIT_SLICE_MS = 500L

        /**
         * The memory level size: half of what remains above the threshold and a fixed
         * headroom, capped to the class ceiling.
         */
        fun memoryBudgetBytes(availBytes: Long, thresholdBytes: Long, classCeilingBytes: Long): Long =
            minOf(maxOf((availBytes - thresholdBytes - MEMORY_RESERVE_BYTES) / 2, 0L), classCeilingBytes)

        /** Rewind depth [bytes] hold at the bitrate: 0 below one minute, at most one hour. */
        fun depthMs(bytes: Long, bitrateBitsPerSecond: Long): Long =
            when {
                bitrateBitsPerSecond <= 0L -> 0L
                // For example, at 8,000,000 bps the one-minute threshold is 60,000,000 bytes, and
                // 120,000,000 bytes give 120,000 ms.
                bytes < bitrateBitsPerSecond / 8L * 60L -> 0L
                bytes >= bitrateBitsPerSecond * MAX_WINDOW_MS / 8L / 1000L -> MAX_WINDOW_MS
                else -> minOf(MAX_WINDOW_MS, 8L * bytes * 1000L / bitrateBitsPerSecond)
            }

        /**
         * Clamps [requestedMs] into [oldestMs, newestMs]; [Long.MIN_VALUE] when the window is
         * unknown or invalid.
         */
        @JvmStatic
        fun clampToWindowMs(requestedMs: Long, oldestMs: Long, newestMs: Long): Long {
            if (oldestMs == Long.MIN_VALUE || newestMs == Long.MIN_VALUE) return Long.MIN_VALUE
            if (newestMs < oldestMs) return Long.MIN_VALUE
            return requestedMs.coerceAtLeast(oldestMs).coerceAtMost(newestMs)
        }

        /**
         * Disk level size: free space above [RESERVE_BYTES], limited to one hour at the bitrate
         * minus the already retained window; 0 when that is less than one minute.
         */
        @JvmStatic
        @JvmOverloads
        fun diskBudgetBytes(
            availableBytes: Long,
            bitrateBitsPerSecond: Long,
            retainedWindowBytes: Long = 0L
        ): Long {
            // For example, at 8,000,000 bps one hour is 3,600,000,000 bytes. With 1,000 MiB free
            // and 100,000,000 bytes retained, the result is 524,288,000 bytes, which is at least
            // one minute.
            val maxFromFreeSpace = maxOf(availableBytes - RESERVE_BYTES, 0L)
            val oneMinute = bitrateBitsPerSecond / 8L * 60L
            val oneHour = 60L * oneMinute
            val privateAllowance = maxOf(oneHour - maxOf(retainedWindowBytes, 0L), 0L)
            val maxBytes = minOf(maxFromFreeSpace, privateAllowance)
            return if (maxBytes >= oneMinute) maxBytes else 0L
        }

        private fun maxWindowBytes(bitrateBitsPerSecond: Long): Long {
            val bytesPerSecond = bitrateBitsPerSecond / 8L
            val seconds = MAX_WINDOW_MS / 1000L
            // This guards against overflow of bytes per second times 3,600.
            return if (bytesPerSecond <= Long.MAX_VALUE / seconds) {
                bytesPerSecond * seconds
            } else {
                Long.MAX_VALUE
            }
        }

        /** Lists the directory's children; empty when it cannot be listed. */
        @JvmStatic
        fun snapshotOrphanedSessions(directory: File): Array<File> = runCatching<Array<File>?> {
            // listFiles returns null when the directory cannot be listed, and that becomes an
            // empty array.
            directory.listFiles()
        }.getOrNull() ?: emptyArray()

        /** Deletes children from [snapshotOrphanedSessions], keeping the parent directory. */
        @JvmStatic
        fun deleteOrphanedSessions(snapshot: Array<File>) {
            // Each child is deleted on its own, so one failure does not stop the rest.
            for (child in snapshot) runCatching {
                if (child.isDirectory) child.deleteRecursively() else child.delete()
            }
        }

        /** Snapshots and deletes the directory's children. */
        @JvmStatic
        fun clearOrphanedSessions(directory: File) = deleteOrphanedSessions(snapshotOrphanedSessions(directory))
    }
}
