package com.velmevik.main.library.content

import java.io.InputStream
import javax.xml.parsers.SAXParserFactory
import kotlin.jvm.JvmStatic
import org.xml.sax.InputSource

/** Parses remote XML catalog documents from size-bounded input. */
object IptvXmlCatalog {
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    const val MAX_INPUT_BYTES = 8L * 1024L * 1024L
    const val MAX_ENTRIES = 20_000
    const val MAX_FIELD_CHARS = 64 * 1024
    const val MAX_DEPTH = 64

    enum class Reason { MALFORMED_XML, UNSUPPORTED_FORMAT, INVALID_NODE, LIMIT_EXCEEDED }

    class Failure(val reason: Reason) : Exception(reason.name) {
        override fun toString(): String = "IptvXmlCatalog.Failure($reason)"
    }

    data class Catalog(val title: String, val entries: List<Entry>)

    data class Entry(
        val title: String,
        val description: String,
        val logoUrl: String?,
        val folderUrl: String?,
        val streamUrl: String?,
        val adult: Boolean,
        val searchEnabled: Boolean,
    ) {
        val isFolder: Boolean get() = folderUrl != null
    }

    @JvmStatic
    @Throws(Failure::class)
    fun parse(input: InputStream, documentUrl: String): Catalog =
        parse(input, documentUrl, ::defaultFactory)

    @Throws(Failure::class)
    internal fun parse(
        input: InputStream,
        documentUrl: String,
        factories: () -> SAXParserFactory,
    ): Catalog {
        // Computed outside the try, so errors here are not passed through failureOf.
        val baseUri = baseUri(documentUrl)
        val handler = CatalogHandler(baseUri)
        try {
            effectiveParser(factories, handler).parse(
                InputSource(BoundedInput(input)),
                handler,
            )
            return handler.catalog()
        } catch (error: Exception) {
            throw failureOf(error)
        }
    }
}
