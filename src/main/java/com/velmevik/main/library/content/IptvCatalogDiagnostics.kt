/*
 * Reports the stages of one catalog load per Request, for as many loads as callers start. begin()
 * hands out a Request with a fresh id. Creating the Request emits START. Then response(), parse()
 * and one terminal finish() or cancel() each emit an Event to the injected sink. elapsedMs in each
 * Event is measured from the Request's creation using the injected clock. Only the class names of
 * an error and its cause are kept, not the Throwable.
 */
package com.velmevik.main.library.content

import android.os.SystemClock
import com.velmevik.BuildConfig
import com.velmevik.main.L
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class IptvCatalogDiagnostics(
    private val emit: (Event) -> Unit,
    private val elapsedMs: () -> Long,
) {
    constructor() : this(::logEvent, SystemClock::elapsedRealtime)

    /**
     * incrementAndGet on 0 makes the first id 1, and concurrent begin() calls get distinct ids.
     */
    private val nextRequestId = AtomicLong(0L)

    fun begin(): Request = Request(id = nextRequestId.incrementAndGet())

    data class Event(
        val requestId: Long,
        val elapsedMs: Long,
        val stage: Stage,
        val failure: IptvCatalogLoader.Failure?,
        val exceptionClass: String?,
        val causeClass: String?,
    )

    inner class Request(private val id: Long) {
        // Must stay declared above init: otherwise START would read startedAt while still 0L and
        // report the raw clock value.
        private val startedAt = elapsedMs()

        // Only the first of finish() or cancel() is reported.
        private val terminalReported = AtomicBoolean(false)

        init {
            report(Stage.START, null, null)
        }

        fun response() {
            report(Stage.RESPONSE, null, null)
        }

        fun parse() {
            report(Stage.PARSE, null, null)
        }

        fun finish(failure: IptvCatalogLoader.Failure?, error: Throwable?) {
            // compareAndSet keeps this atomic: after cancel(), finish(NETWORK, e) emits nothing.
            if (terminalReported.compareAndSet(false, true)) {
                report(Stage.FINISH, failure = failure, error = error)
            }
        }

        fun cancel() {
            if (terminalReported.compareAndSet(false, true)) {
                report(Stage.CANCEL, null, null)
            }
        }

        // Example: startedAt 1000 and the clock at 1250 give elapsedMs 250. The class fields stay
        // null when error or its cause is null.
        private fun report(stage: Stage, failure: IptvCatalogLoader.Failure?, error: Throwable?) {
            emit(
                Event(
                    requestId = id,
                    elapsedMs = elapsedMs() - startedAt,
                    stage = stage,
                    failure = failure,
                    exceptionClass = error?.javaClass?.name,
                    causeClass = error?.cause?.javaClass?.name,
                ),
            )
        }
    }

    enum class Stage {
        START,
        RESPONSE,
        PARSE,
        FINISH,
        CANCEL,
    }

    companion object {
        private const val TAG = "IptvCatalogDiagnostics"

        /**
         * Emits nothing in non-debug builds. Otherwise it builds text such as "request=3
         * stage=FINISH elapsedMs=250 failure=NETWORK", appending optional fields only when
         * non-null.
         */
        fun logEvent(event: Event) {
            if (!BuildConfig.DEBUG) {
                return
            }
            L.log(
                TAG,
                buildString {
                    append("request=").append(event.requestId)
                    append(" stage=").append(event.stage)
                    append(" elapsedMs=").append(event.elapsedMs)
                    event.failure?.let { append(" failure=").append(it) }
                    event.exceptionClass?.let { append(" exceptionClass=").append(it) }
                    event.causeClass?.let { append(" causeClass=").append(it) }
                },
                false,
                "Library",
            )
        }
    }
}
