package com.velmevik.ui.activities.main.library

object LibraryCategoryReselect {

    private const val SERVICE_ID = "0"

    // Finds the stored category by id first (unless it is the service id), then by name.
    @JvmStatic
    fun indexOf(
        storedId: String?,
        storedName: String?,
        ids: List<String>,
        names: List<String>
    ): Int {
        // An id of "0", or an id not present in the list, falls back to matching by name. The
        // result is -1 when neither matches.
        if (!storedId.isNullOrEmpty() && storedId != SERVICE_ID) {
            val idx = ids.indexOfFirst { it == storedId }
            if (idx >= 0) return idx
        }
        if (storedName.isNullOrEmpty()) return -1
        return names.indexOfFirst { it == storedName }
    }
}
