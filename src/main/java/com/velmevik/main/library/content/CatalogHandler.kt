/*
 * Builds an IptvXmlCatalog.Catalog from SAX callbacks fed by a parser. startElement tracks element
 * depth and demands an items root. It opens a Draft for each depth-2 channel and begins text
 * capture for playlist_name or for recognised depth-3 channel fields. characters fills one shared
 * buffer, and endElement commits a field when its own element closes and turns each closed channel
 * into an Entry. Every rejection goes through fail, which throws FailureSignal to abort the parse,
 * and catalog() is meant to be read once parsing is done.
 */
package com.velmevik.main.library.content

import java.io.StringReader
import java.net.URI
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.ext.DefaultHandler2

/**
 * addEntry rejects the 20,001st channel.
 */
private const val MAX_ENTRIES = 20_000
/**
 * Checked before each append, so one field holds at most 65,536 characters.
 */
private const val MAX_FIELD_CHARS = 64 * 1024

/** SAX handler that builds a catalog from an <items> document of <channel> nodes; rejects DTDs and other provider formats. */
internal class CatalogHandler(private val base: URI?) : DefaultHandler2() {
  private var rootSeen = false
  private var catalogTitleSeen = false
  private var catalogTitle = ""
  /**
   * Count of open elements; the items root sits at depth 1.
   */
  private var depth = 0
  private var draft: Draft? = null
  private var fieldTag: String? = null
  private var fieldDepth = 0
  /**
   * Set when a child element opens inside the field being captured.
   */
  private var fieldMarkup = false
  private val fieldText = StringBuilder()
  private val entries = mutableListOf<IptvXmlCatalog.Entry>()

  fun catalog(): IptvXmlCatalog.Catalog {
    if (!rootSeen) fail(IptvXmlCatalog.Reason.UNSUPPORTED_FORMAT)
    // A root with neither channels nor a playlist_name, such as a bare items element, is rejected.
    if (entries.isEmpty() && !catalogTitleSeen) fail(IptvXmlCatalog.Reason.UNSUPPORTED_FORMAT)
    return IptvXmlCatalog.Catalog(catalogTitle, entries.toList())
  }

  override fun startDTD(name: String?, publicId: String?, systemId: String?) {
    fail(IptvXmlCatalog.Reason.UNSUPPORTED_FORMAT)
  }

  /**
   * External entities resolve to empty input, so they contribute no text.
   */
  override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
      InputSource(StringReader(""))

  override fun resolveEntity(
      name: String?,
      publicId: String?,
      baseURI: String?,
      systemId: String?,
  ): InputSource = InputSource(StringReader(""))

  override fun skippedEntity(name: String?) {
    fail(IptvXmlCatalog.Reason.MALFORMED_XML)
  }

  override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
    depth++
    if (depth > 64) fail(IptvXmlCatalog.Reason.LIMIT_EXCEEDED)
    // Child text still lands in fieldText because fieldTag stays set.
    if (fieldTag != null && depth > fieldDepth) fieldMarkup = true
    val tag = tagOf(qName)
    when (depth) {
      1 -> {
        if (tag != "items") fail(IptvXmlCatalog.Reason.UNSUPPORTED_FORMAT)
        rootSeen = true
      }
      2 -> when {
        tag == "channel" -> draft = Draft()
        tag == "playlist_name" -> {
          catalogTitleSeen = true
          startField(tag)
        }
        tag in PROVIDER_TAGS -> fail(IptvXmlCatalog.Reason.UNSUPPORTED_FORMAT)
      }
      3 -> if (draft != null && isNodeField(tag)) startField(tag)
    }
  }

  override fun characters(ch: CharArray?, start: Int, length: Int) {
    if (fieldTag != null && ch != null && length > 0) {
      if (fieldText.length + length > MAX_FIELD_CHARS) fail(IptvXmlCatalog.Reason.LIMIT_EXCEEDED)
      fieldText.append(ch, start, length)
    }
  }

  override fun endElement(uri: String?, localName: String?, qName: String?) {
    val tag = tagOf(qName)
    // Only the close at fieldDepth commits, so nested children ending do not cut the capture
    // short.
    if (fieldTag != null && depth == fieldDepth) commitField()
    if (depth == 2 && tag == "channel") draft?.let { node ->
      draft = null
      addEntry(node)
    }
    // Decremented last so the checks above see the closing element's own depth.
    depth--
  }

  private fun startField(tag: String) {
    fieldTag = tag
    fieldDepth = depth
    fieldMarkup = false
    fieldText.setLength(0)
  }

  private fun commitField() {
    val tag = fieldTag ?: return
    val value = fieldText.toString().trim()
    val markup = fieldMarkup
    fieldTag = null
    fieldMarkup = false
    fieldText.setLength(0)
    // URL fields containing child elements are rejected.
    if (markup && (tag == "playlist_url" || tag == "stream_url")) fail(IptvXmlCatalog.Reason.INVALID_NODE)
    if (tag == "playlist_name") {
      // A later playlist_name is used only while the title is still empty.
      if (catalogTitle.isEmpty()) catalogTitle = value
      return
    }
    val node = draft ?: return
    when (tag) {
      "title" -> if (node.title.isEmpty()) node.title = value
      "description" -> if (node.description.isEmpty()) node.description = value
      "logo_30x30" -> if (node.logo.isEmpty()) node.logo = value
      "playlist_url" -> {
        // Every occurrence counts, even empty ones, so addEntry can reject duplicates.
        node.folderCount++
        if (node.folder.isEmpty()) node.folder = value
      }
      "stream_url" -> {
        node.streamCount++
        if (node.stream.isEmpty()) node.stream = value
      }
      "adult" -> if (node.adult.isEmpty()) node.adult = value
      "search_on" -> if (node.search.isEmpty()) node.search = value
    }
  }

  private fun addEntry(node: Draft) {
    if (entries.size >= MAX_ENTRIES) fail(IptvXmlCatalog.Reason.LIMIT_EXCEEDED)
    if (node.folderCount > 1 || node.streamCount > 1) fail(IptvXmlCatalog.Reason.INVALID_NODE)
    val folder = target(node.folder)
    // A resolved folder wins, and the stream is then ignored.
    val stream = if (folder != null) null else target(node.stream)
    if (folder == null && stream == null) fail(IptvXmlCatalog.Reason.INVALID_NODE)
    entries.add(
        IptvXmlCatalog.Entry(
            title = node.title,
            description = node.description,
            logoUrl = node.logo.takeIf(String::isNotEmpty)?.let { resolveTarget(base, it) },
            folderUrl = folder,
            streamUrl = stream,
            adult = adultFlag(node.adult),
            searchEnabled = searchFlag(node.search),
        ),
    )
  }

  private fun target(raw: String): String? {
    if (raw.isEmpty()) return null
    // Non-empty text that resolveTarget turns into null fails the node.
    return resolveTarget(base, raw) ?: fail(IptvXmlCatalog.Reason.INVALID_NODE)
  }

  private fun fail(reason: IptvXmlCatalog.Reason): Nothing =
      throw FailureSignal(IptvXmlCatalog.Failure(reason))
}
