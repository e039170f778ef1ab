package com.velmevik.main.player.timeshift

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.velmevik.main.L
import java.io.Closeable
import java.io.IOException
import java.io.InterruptedIOException

/**
 * Сетевой источник байтов для записи тайм-шифта поверх [Transport]: при разрыве соединения
 * источник переподключается сам, выдерживая минимальный интервал между попытками. URL для
 * каждой попытки строит [urlProvider].
 *
 * Контракт потокобезопасности: [read] вызывается ровно из одного потока. [close] может прийти из
 * любого потока и закрывает текущее соединение, чтобы заблокированное чтение завершилось.
 */
class TimeshiftNetworkSource(
    private val urlProvider: (Boolean) -> String?,
    private val transportFactory: (String) -> Transport,
    private val onDiscontinuity: () -> Unit = {},
    // Начальное состояние интервалов между попытками; его изменения сообщаются через
    // [onIntervalStateChanged].
    initialNextAttemptElapsedMs: Long = Long.MIN_VALUE,
    initialAttemptsWithoutBytes: Int = 0,
    initialUsedEarlyReconnect: Boolean = false,
    private val onIntervalStateChanged: (Long, Int, Boolean) -> Unit = { _, _, _ -> },
    private val elapsedMs: () -> Long = { System.nanoTime() / NANOS_PER_MILLISECOND },
    private val jitterMs: () -> Long = {
        (Math.random() * (RECONNECT_JITTER_MS + 1).toDouble()).toLong()
    },
    private val idleSliceMs: Long = IDLE_SLICE_MS,
    private val logger: (String) -> Unit = { message ->
        L.log(TAG, message, "PlayVideo")
    },
) : TimeshiftRecorder.TimeshiftByteSource {

    // Первый поток, вызвавший [read], становится владельцем; вызов из другого потока — ошибка.
    @Volatile private var owner: Thread? = null

    // [attemptsWithoutBytes] считает попытки подключения, не давшие ни одного байта; полученные
    // байты сбрасывают счётчик. [usedEarlyReconnect]: укороченный интервал
    // [EARLY_RECONNECT_MIN_INTERVAL_MS] уже использован.
    private val monitor = Object()
    @Volatile private var closed = false
    @Volatile private var transport: Transport? = null
    @Volatile private var connectedAtElapsedMs = Long.MIN_VALUE
    private var attemptStartedMs = 0L
    private var nextAttemptElapsedMs = initialNextAttemptElapsedMs
    private var attemptsWithoutBytes = initialAttemptsWithoutBytes
    private var usedEarlyReconnect = initialUsedEarlyReconnect

    /**
     * Читает байты в [target]. Возвращает число прочитанных байтов, `0`, если соединения сейчас
     * нет (ожидание следующей попытки или разрыв), и `-1` после [close] или прерывания потока.
     */
    override fun read(target: ByteArray): Int {
        val caller = Thread.currentThread()
        // The first caller becomes the owner. The check runs before the empty-target shortcut, so
        // even an empty read binds the thread.
        val bound = owner
        if (bound == null) {
            owner = caller
        } else if (bound !== caller) {
            error("TimeshiftNetworkSource.read() called from ${caller.name}, expected ${bound.name}")
        }
        if (target.isEmpty()) {
            return 0
        }
        while (!finished()) {
            val current = transport
            if (current == null) {
                when (tryConnect()) {
                    Attempt.CONNECTED -> Unit
                    Attempt.IDLE -> return 0
                    Attempt.FINISHED -> return END_OF_STREAM
                }
                continue
            }
            val bytesRead = try {
                current.read(target, 0, target.size)
            } catch (error: InterruptedIOException) {
                // Прерванное чтение означает остановку: флаг прерывания восстанавливается, и поток
                // завершается вместо переподключения.
                Thread.currentThread().interrupt()
                dropTransport(current, "чтение прервано")
                return END_OF_STREAM
            } catch (error: IOException) {
                // After reconnectNow closes the transport from another thread, the blocked read
                // lands here. dropTransport then does nothing and 0 is returned.
                dropTransport(current, "ошибка чтения: ${error.javaClass.simpleName}")
                // Закрытие во время чтения обрывает транспорт и тоже попадает сюда.
                return if (finished()) END_OF_STREAM else IDLE
            }
            if (bytesRead > 0) {
                synchronized(monitor) {
                    attemptsWithoutBytes = 0
                }
                return bytesRead
            }
            // A read of zero bytes keeps the connection and does not reset the no-bytes counter.
            if (bytesRead == 0) {
                return IDLE
            }
            dropTransport(current, "поток закончился")
            return if (finished()) END_OF_STREAM else IDLE
        }
        return END_OF_STREAM
    }

    override fun close() {
        val closing: Transport?
        synchronized(monitor) {
            closed = true
            closing = transport
            transport = null
            connectedAtElapsedMs = Long.MIN_VALUE
            monitor.notifyAll()
        }
        // Транспорт закрывается вне монитора.
        try {
            closing?.close()
        } catch (ignored: Exception) {
        }
    }

    // The value stays Long.MIN_VALUE while disconnected.
    override fun bytesExpectedSinceMs(): Long =
        if (transport == null) Long.MIN_VALUE else connectedAtElapsedMs

    override fun reconnectNow() {
        val current = transport ?: return
        dropTransport(current, "по требованию сторожа")
    }

    private fun finished(): Boolean = closed || Thread.currentThread().isInterrupted

    private fun tryConnect(): Attempt {
        val needNewDomain: Boolean
        synchronized(monitor) {
            if (closed) {
                return Attempt.FINISHED
            }
            val idleForMs = nextAttemptElapsedMs - elapsedMs()
            // Long.MIN_VALUE means nothing is scheduled. The sentinel test must guard idleForMs,
            // because subtracting from Long.MIN_VALUE overflows to a large positive value.
            if (nextAttemptElapsedMs != Long.MIN_VALUE && idleForMs > 0) {
                awaitLocked(idleForMs)
                return Attempt.IDLE
            }
            // The counter is raised before connecting and is cleared only when bytes arrive. A
            // value above zero here means the previous attempt produced nothing, so a new URL is
            // requested.
            needNewDomain = attemptsWithoutBytes > 0
            attemptStartedMs = elapsedMs()
            attemptsWithoutBytes += 1
        }
        val url = urlProvider(needNewDomain)
        if (url.isNullOrEmpty()) {
            logger("ссылка на поток не построена (needNewDomain=$needNewDomain), запись остановлена")
            // A missing URL ends recording for good, because closed is never reset.
            close()
            return Attempt.FINISHED
        }
        val fresh: Transport
        try {
            fresh = transportFactory(url)
        } catch (error: Exception) {
            synchronized(monitor) {
                scheduleNextAttemptLocked()
            }
            logger("соединение не открылось: ${error.javaClass.simpleName}")
            return Attempt.IDLE
        }
        var accepted = false
        // close() may have run while transportFactory was working outside the monitor. In that
        // case the new transport is closed instead of installed.
        synchronized(monitor) {
            if (!closed) {
                transport = fresh
                connectedAtElapsedMs = elapsedMs()
                nextAttemptElapsedMs = attemptStartedMs + RECONNECT_MIN_INTERVAL_MS + jitterMs()
                onIntervalStateChanged(nextAttemptElapsedMs, attemptsWithoutBytes, usedEarlyReconnect)
                accepted = true
            }
        }
        if (!accepted) {
            try {
                fresh.close()
            } catch (ignored: Exception) {
            }
            return Attempt.FINISHED
        }
        return Attempt.CONNECTED
    }

    private fun dropTransport(current: Transport, reason: String) {
        synchronized(monitor) {
            // The identity check means a transport already dropped or replaced does not
            // reschedule, fire onDiscontinuity or get closed a second time. This happens when
            // reconnectNow and a failing read race.
            if (transport !== current) {
                return
            }
            transport = null
            connectedAtElapsedMs = Long.MIN_VALUE
            scheduleNextAttemptLocked()
        }
        // Callbacks and closing happen outside the monitor so they never run while holding the
        // lock.
        onDiscontinuity()
        try {
            current.close()
        } catch (ignored: Exception) {
        }
        logger("разрыв соединения: $reason")
    }

    private fun scheduleNextAttemptLocked() {
        // Укороченный интервал используется один раз — после первой попытки без байтов; в
        // остальных случаях отсчитывается полный интервал. К интервалу добавляется разброс.
        val minIntervalMs =
            if (!usedEarlyReconnect && attemptsWithoutBytes == 1) {
                usedEarlyReconnect = true
                EARLY_RECONNECT_MIN_INTERVAL_MS
            } else {
                RECONNECT_MIN_INTERVAL_MS
            }
        // The next attempt is timed from when this attempt started, not from the drop. For
        // example, a start at 1000 ms that yields no bytes gives 1000 + 5000 + 0..1500 jitter, so
        // 6000 to 7500 ms. A connection that outlived its interval can reconnect at once.
        nextAttemptElapsedMs = attemptStartedMs + minIntervalMs + jitterMs()
        onIntervalStateChanged(nextAttemptElapsedMs, attemptsWithoutBytes, usedEarlyReconnect)
    }

    private fun awaitLocked(remainingMs: Long) {
        try {
            // Waiting is capped at idleSliceMs so that read returns 0 regularly. The floor of 1 ms
            // matters because wait(0) would block until notified. close() wakes the wait through
            // notifyAll.
            monitor.wait(minOf(remainingMs, idleSliceMs).coerceAtLeast(1L))
        } catch (ignored: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Одно сетевое соединение, из которого читаются байты.
     */
    interface Transport : Closeable {
        /** Читает как [java.io.InputStream.read], `-1` на конце потока. */
        @Throws(IOException::class)
        fun read(target: ByteArray, offset: Int, length: Int): Int
    }

    private enum class Attempt {
        CONNECTED,
        IDLE,
        FINISHED
    }

    companion object {
        private const val TAG = "TimeshiftNetworkSource"

        // Минимальный интервал между началами попыток подключения.
        const val RECONNECT_MIN_INTERVAL_MS = 10_000L

        // Укороченный интервал, используемый не более одного раза.
        const val EARLY_RECONNECT_MIN_INTERVAL_MS = 5_000L

        // Верхняя граница случайного разброса, добавляемого к интервалу между попытками.
        const val RECONNECT_JITTER_MS = 1_500L

        // Наибольшая порция ожидания следующей попытки внутри одного вызова [read].
        const val IDLE_SLICE_MS = 500L

        private const val END_OF_STREAM = -1
        private const val IDLE = 0
        private const val NANOS_PER_MILLISECOND = 1_000_000L

        /** Фабрика транспортов поверх [DataSource.Factory]: на каждый вызов открывается новый DataSource. */
        @JvmStatic
        fun transports(factory: DataSource.Factory): (String) -> Transport = { url ->
            val dataSource = factory.createDataSource()
            try {
                dataSource.open(DataSpec.Builder().setUri(url).build())
            } catch (error: Exception) {
                try {
                    dataSource.close()
                } catch (ignored: Exception) {
                }
                throw error
            }
            object : Transport {
                // The DataSource is opened inside the factory, so open failures surface as the
                // exception caught during tryConnect.
                override fun read(target: ByteArray, offset: Int, length: Int): Int =
                    dataSource.read(target, offset, length)

                override fun close() = dataSource.close()
            }
        }
    }
}
