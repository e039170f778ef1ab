/*
 * Turns a catalog XML stream into a Catalog of Entry values using SAX. parse computes the
 * document's base URI, gets a parser from effectiveParser, reads the input through BoundedInput
 * into CatalogHandler, and then asks the handler for the result. Any exception along the way
 * becomes a Failure through failureOf. Parser setup turns off external entities where the factory
 * supports that. If the handler cannot be registered as the lexical handler, a second parser must
 * confirm that it rejects DOCTYPE, or parsing fails with UNSUPPORTED_FORMAT. The helpers below
 * normalize tag names, read flag text and resolve link targets, accepting only absolute http(s)
 * URLs that contain no dot segments.
 */
package com.velmevik.main.library.content

import java.io.InputStream
import java.net.URI
import java.util.Locale
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import kotlin.jvm.JvmStatic
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/** Parses remote XML catalog documents from size-bounded input. */
object IptvXmlCatalog {
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes.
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
        /**
         * True whenever folderUrl is set, even if streamUrl is also present.
         */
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
        // Null when documentUrl is blank or relative, and resolveTarget then rejects every
        // relative link.
        val baseUri = baseUri(documentUrl)
        val handler = CatalogHandler(baseUri)
        try {
            effectiveParser(factories, handler).parse(
                InputSource(BoundedInput(input)),
                handler,
            )
            // Runs only after parsing finishes normally. Errors thrown from here are mapped by
            // failureOf as well.
            return handler.catalog()
        } catch (error: Exception) {
            throw failureOf(error)
        }
    }
}

private const val EXTERNAL_GENERAL = "http://xml.org/sax/features/external-general-entities"
private const val EXTERNAL_PARAMETER = "http://xml.org/sax/features/external-parameter-entities"
private const val LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler"
private const val DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl"
private const val ROOT_TAG = "items"
private const val CATALOG_TITLE_TAG = "playlist_name"
private const val NODE_TAG = "channel"
private const val TITLE_TAG = "title"
private const val DESCRIPTION_TAG = "description"
private const val LOGO_TAG = "logo_30x30"
private const val FOLDER_TAG = "playlist_url"
private const val STREAM_TAG = "stream_url"
private const val ADULT_TAG = "adult"
private const val SEARCH_TAG = "search_on"

internal val PROVIDER_TAGS: Set<String> = setOf("item", "filter", "categories")

/**
 * Returns a new factory on each call, so the fallback parser is configured from a fresh factory
 * and not the primary's.
 */
internal fun defaultFactory(): SAXParserFactory = SAXParserFactory.newInstance()

// Without a lexical handler, falls back to a parser that must reject DOCTYPE declarations.
@Throws(FailureSignal::class)
internal fun effectiveParser(
    factories: () -> SAXParserFactory,
    handler: CatalogHandler,
): SAXParser {
    // The primary parser does not need disallow-doctype support; it is returned only if the
    // handler is accepted as its lexical handler.
    val primary = newParser(factories(), requireDisallowDoctype = false)
        ?: throw FailureSignal(IptvXmlCatalog.Failure(IptvXmlCatalog.Reason.UNSUPPORTED_FORMAT))
    if (registerLexicalHandler(primary, handler)) return primary

    // Returns null, and so fails, when disallow-doctype cannot be both set and read back as true.
    val fallback = newParser(factories(), requireDisallowDoctype = true)
        ?: throw FailureSignal(IptvXmlCatalog.Failure(IptvXmlCatalog.Reason.UNSUPPORTED_FORMAT))
    return fallback
}

private fun newParser(
    factory: SAXParserFactory,
    requireDisallowDoctype: Boolean,
): SAXParser? {
    // Without namespace awareness the qName is the raw tag text, which tagOf lowercases.
    factory.isNamespaceAware = false
    // Factories that do not recognize a feature keep going without it.
    setQuietly(factory, EXTERNAL_GENERAL, false)
    setQuietly(factory, EXTERNAL_PARAMETER, false)
    if (requireDisallowDoctype && !setAndConfirm(factory, DISALLOW_DOCTYPE)) return null

    return try {
        factory.newSAXParser()
    } catch (_: Exception) {
        null
    }
}

private fun setQuietly(factory: SAXParserFactory, feature: String, value: Boolean) {
    try {
        factory.setFeature(feature, value)
    } catch (_: Exception) {
    }
}

/**
 * Returns true only if setting the feature succeeded and getFeature then reports it as on.
 */
private fun setAndConfirm(factory: SAXParserFactory, feature: String): Boolean = try {
    factory.setFeature(feature, true)
    factory.getFeature(feature)
} catch (_: Exception) {
    false
}

private fun registerLexicalHandler(parser: SAXParser, handler: CatalogHandler): Boolean = try {
    parser.setProperty(LEXICAL_HANDLER, handler)
    true
} catch (_: Exception) {
    false
}

/**
 * Maps a parse error to the catalog failure category that best describes it.
 */
internal fun failureOf(error: Throwable?): IptvXmlCatalog.Failure {
    // Walks the cause chain for up to 16 links. For a SAXException it prefers the wrapped
    // exception, so a signal thrown inside the handler and wrapped by the parser is still found.
    var current: Throwable? = error
    var guard = 0
    while (current != null && guard < 16) {
        when (current) {
            is IptvXmlCatalog.Failure -> return current
            is FailureSignal -> return current.failure
            is InputLimitSignal -> return IptvXmlCatalog.Failure(IptvXmlCatalog.Reason.LIMIT_EXCEEDED)
        }
        val next = when (current) {
            is SAXException -> current.exception ?: current.cause
            else -> current.cause
        }
        // A cause that points to itself ends the walk; longer loops are stopped by the guard.
        current = if (next === current) null else next
        guard++
    }
    // Any error chain without a recognized signal, I/O errors included, is reported as
    // MALFORMED_XML.
    return IptvXmlCatalog.Failure(IptvXmlCatalog.Reason.MALFORMED_XML)
}

/**
 * Null becomes "", and "Title" becomes "title".
 */
internal fun tagOf(qName: String?): String = (qName ?: "").lowercase(Locale.ROOT)

internal fun isNodeField(tag: String): Boolean = when (tag) {
    TITLE_TAG,
    DESCRIPTION_TAG,
    LOGO_TAG,
    FOLDER_TAG,
    STREAM_TAG,
    ADULT_TAG,
    SEARCH_TAG -> true

    else -> false
}

private val FLAG_TRUE = setOf("1", "true", "yes")

private val FLAG_FALSE = setOf("0", "false", "no")

/**
 * Defaults to true: blank text and the listed false words give false, while anything else, such as
 * "2" or "on", gives true.
 */
internal fun adultFlag(raw: String): Boolean {
    val value = raw.trim().lowercase(Locale.ROOT)
    if (value.isEmpty()) return false
    return value !in FLAG_FALSE
}

/**
 * Defaults to false: only the listed true words count, so "on" gives false.
 */
internal fun searchFlag(raw: String): Boolean = raw.trim().lowercase(Locale.ROOT) in FLAG_TRUE

internal fun baseUri(documentUrl: String): URI? {
    val trimmed = documentUrl.trim()
    if (trimmed.isEmpty()) return null
    // The base must be absolute; "/cat.xml" gives null.
    return parseReference(trimmed)?.takeIf { it.isAbsolute }
}

internal fun resolveTarget(base: URI?, raw: String): String? {
    val reference = parseReference(raw.trim()) ?: return null
    val resolved = when {
        // Absolute references are not resolved but still go through the checks below.
        reference.isAbsolute -> reference
        base == null -> return null
        isQueryOnly(reference) -> recomposeQuery(base, reference) ?: return null
        else -> try {
            base.resolve(reference)
        } catch (_: Exception) {
            return null
        }
    }
    if (!resolved.isAbsolute) return null

    val scheme = resolved.scheme?.lowercase(Locale.ROOT)
    if (scheme != "http" && scheme != "https") return null
    if (resolved.host.isNullOrEmpty()) return null

    // An opaque URI such as "http:foo" has no raw path and is rejected.
    val path = resolved.rawPath ?: return null
    if (path.isNotEmpty() && !path.startsWith("/")) return null
    if (path.split('/').any { segment -> segment == "." || segment == ".." }) return null

    return try {
        // Non-ASCII characters come out percent-encoded.
        resolved.toASCIIString()
    } catch (_: Exception) {
        null
    }
}

private fun parseReference(raw: String): URI? {
    if (raw.isEmpty()) return null
    return try {
        URI(raw)
    } catch (_: Exception) {
        try {
            // Retries once after escaping the characters that URI rejects.
            URI(percentEncodeIllegal(raw))
        } catch (_: Exception) {
            null
        }
    }
}

// Percent-encoding characters URI rejects keeps otherwise usable relative
// references usable. Already-legal input is left untouched so a legitimate
// %XX escape is never re-encoded into %25XX.
private fun percentEncodeIllegal(raw: String): String {
    // Works one code point at a time. For example, a space becomes "%20" and "é" becomes "%C3%A9",
    // while '%' is kept as it is.
    val out = StringBuilder(raw.length + 16)
    var index = 0
    while (index < raw.length) {
        val code = raw.codePointAt(index)
        index += Character.charCount(code)
        if (code < 0x80 && isLegalUriChar(code.toChar())) {
            out.append(code.toChar())
            continue
        }
        // Each UTF-8 byte becomes %XX in uppercase hex.
        for (byte in String(Character.toChars(code)).toByteArray(Charsets.UTF_8)) {
            val octet = byte.toInt() and 0xFF
            out.append('%').append(URI_HEX[octet shr 4]).append(URI_HEX[octet and 0x0F])
        }
    }
    return out.toString()
}

private const val URI_HEX = "0123456789ABCDEF"

private fun isLegalUriChar(value: Char): Boolean =
    value in 'a'..'z' || value in 'A'..'Z' || value in '0'..'9' ||
        "-._~:/?#[]@!\$&'()*+,;=%".indexOf(value) >= 0

// A reference carrying only a `?query` is re-attached to the base query slot
// directly, never appended after the base path's own query.
private fun isQueryOnly(reference: URI): Boolean =
    reference.scheme == null && reference.rawAuthority == null &&
        (reference.rawPath ?: "").isEmpty() && reference.rawQuery != null

private fun recomposeQuery(base: URI, reference: URI): URI? {
    val scheme = base.scheme ?: return null
    val text = StringBuilder(scheme).append(':')
    base.rawAuthority?.let { authority -> text.append("//").append(authority) }
    text.append(base.rawPath ?: "").append('?').append(reference.rawQuery ?: "")
    reference.rawFragment?.let { fragment -> text.append('#').append(fragment) }
    return try {
        URI(text.toString())
    } catch (_: Exception) {
        null
    }
}
