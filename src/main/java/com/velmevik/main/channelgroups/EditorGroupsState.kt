/*
 * Holds decoded groups; displayTitle prefers an own group's title, then a rename, then the key
 * itself, and ownById returns the first matching id or null.
 */
package com.velmevik.main.channelgroups

/** Decoded editor groups state. */
data class EditorGroupsState(
    val enabled: Boolean = true,
    val own: List<OwnGroup> = emptyList(),
    val renamed: Map<String, String> = emptyMap(),
) {
    fun ownById(id: String?): OwnGroup? = id?.let { wanted ->
        own.firstOrNull { it.id == wanted }
    }

    fun displayTitle(key: String): String = ownById(key)?.title ?: renamed[key] ?: key
}
