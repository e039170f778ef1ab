/*
 * Each load() call gets its own Operation, which is both the returned Cancellation and the target
 * of the fetch callback. The Operation turns the stream or error into a catalog or Failure, then
 * hands delivery to the injected post function. One atomic flag is shared by delivery and cancel,
 * so whichever runs first wins and the other does nothing.
 */
package com.velmevik.main.library.content

import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fetches one catalog document and parses it off the main thread; the callback runs on the main
 * thread, once, unless the load was cancelled first.
 */
class IptvCatalogLoader internal constructor(
    private val fetch: (String, (InputStream?, Exception?) -> Unit) -> Unit,
    private val post: (Runnable) -> Unit,
    private val diagnostics: IptvCatalogDiagnostics,
) {
    constructor() : this(IptvCatalogStreamFetcher, MainThreadPoster, IptvCatalogDiagnostics())

    /**
     * Parse failures map onto these constants by name at the valueOf call below, so each reason
     * the parser reports must carry one of these names. NETWORK covers both fetch errors and
     * stream read errors.
     */
    enum class Failure { NETWORK, MALFORMED_XML, UNSUPPORTED_FORMAT, INVALID_NODE, LIMIT_EXCEEDED }

    fun interface Callback {
        fun onResult(catalog: IptvXmlCatalog.Catalog?, failure: Failure?)
    }

    fun interface Cancellation {
        fun cancel()
    }

    fun load(url: String, callback: Callback): Cancellation {
        val operation = Operation(diagnostics.begin(), callback)
        try {
            // A fetch that throws before returning is treated like one that reported the error.
            // The caller then gets one NETWORK result instead of an exception.
            fetch(url, IptvCatalogLoadCallback(operation, url))
        } catch (error: Exception) {
            operation.receive(url, null, error)
        }
        return operation
    }

    internal inner class Operation(
        private val request: IptvCatalogDiagnostics.Request,
        private val callback: Callback,
    ) : Cancellation {
        private val finished = AtomicBoolean(false)

        fun receive(url: String, input: InputStream?, error: Exception?) {
            // Already delivered or cancelled: the stream is only closed, and runCatching keeps a
            // failing close from escaping.
            if (finished.get()) {
                runCatching { input?.close() }
                return
            }
            request.response()
            var catalog: IptvXmlCatalog.Catalog? = null
            // NETWORK stays when the fetch gave an error or no stream, and when reading throws
            // anything other than a parse failure.
            var failure: Failure? = Failure.NETWORK
            var cause: Throwable? = error
            if (error == null && input != null) {
                request.parse()
                try {
                    catalog = input.use { IptvXmlCatalog.parse(it, url) }
                    failure = null
                } catch (parseFailure: IptvXmlCatalog.Failure) {
                    failure = Failure.valueOf(parseFailure.reason.name)
                    cause = parseFailure
                } catch (ioError: Exception) {
                    cause = ioError
                }
            }
            post(Runnable {
                // Checked again here because cancel may run after the post but before this block.
                // Only the first of delivery and cancel reports to diagnostics.
                if (finished.compareAndSet(false, true)) {
                    request.finish(failure, cause)
                    callback.onResult(catalog, failure)
                }
            })
        }

        override fun cancel() {
            if (finished.compareAndSet(false, true)) request.cancel()
        }
    }
}
