/*
 * Pure helpers: one tests whether a library query has no filters, and two build and recognise
 * scratch names made of a fixed prefix, a caller-given part and .xml.
 */
package com.velmevik.main.library.content

object LibraryContentRequest {
    private const val SCRATCH_PREFIX = "library_query_"
    private const val SCRATCH_SUFFIX = ".xml"

    /**
     * True only when all eight arguments are null or empty, so an empty list counts as absent.
     */
    @JvmStatic
    fun isBaseCatalog(search: String?, years: List<String>?, genres: List<String>?,
                      order: String?, reverse: String?, type: String?,
                      category: String?, age: String?): Boolean = search.isNullOrEmpty() &&
        years.isNullOrEmpty() && genres.isNullOrEmpty() && order.isNullOrEmpty() &&
        reverse.isNullOrEmpty() && type.isNullOrEmpty() && category.isNullOrEmpty() &&
        age.isNullOrEmpty()

    @JvmStatic
    fun scratchFileName(unique: String): String = "$SCRATCH_PREFIX$unique$SCRATCH_SUFFIX"

    @JvmStatic
    fun isScratchFileName(name: String?): Boolean =
        name != null && name.startsWith(SCRATCH_PREFIX) && name.endsWith(SCRATCH_SUFFIX)
}
