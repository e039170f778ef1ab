/*
 * Marks any path ending in ".xml" for deletion, except the preserved catalog path.
 */
package com.velmevik.main.library.content

object CatalogSweepRule {
  private const val CATALOG_EXTENSION = "xml"

  @JvmStatic
  fun shouldDelete(absolutePath: String, preservedCatalogPath: String?): Boolean {
    if (absolutePath == preservedCatalogPath) return false
    val dot = absolutePath.lastIndexOf('.')
    // A dot at index 0 yields no extension; the match is case-sensitive.
    val extension = if (dot > 0) absolutePath.substring(dot + 1) else ""
    return extension == CATALOG_EXTENSION
  }
}
