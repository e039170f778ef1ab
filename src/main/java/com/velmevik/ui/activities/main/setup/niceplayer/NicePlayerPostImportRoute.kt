package com.velmevik.ui.activities.main.setup.niceplayer

/**
 * Routing decision taken after an import commit.
 *
 * The function is pure (no Context, no Intent).
 *
 * - When [committed] is true the import was just accepted: a [Target] is returned.
 * - When [committed] is false there is no pending import: return null (no routing).
 */
internal object NicePlayerPostImportRoute {

    /**
     * This is built only when the commit succeeded, so importAccepted is always true here. Only
     * libraryConfigured varies.
     */
    data class Target(
        /** True when the import was just accepted. */
        val importAccepted: Boolean,
        /** True when the library passed in was not blank. */
        val libraryConfigured: Boolean
    )

    /**
     * Returns a [Target] when the import was just accepted ([committed] = true),
     * or null when there is no pending import ([committed] = false).
     */
    fun fromCurrentCommit(committed: Boolean, library: String): Target? =
        if (committed) {
            /**
             * A library of only whitespace counts as not configured, the same as an empty one. The
             * import is still reported as accepted.
             */
            Target(importAccepted = true, libraryConfigured = library.isNotBlank())
        } else {
            // Null means the caller does no routing at all. It does not mean a Target with both
            // flags false.
            null
        }
}
