package com.velmevik.main.access

object FavoriteTogglePolicy {
    enum class Result { ADDED, REMOVED, ASK_PASSWORD, NOT_FOUND }

    /** A channel under a password asks the main PIN first, unless it was entered this session. */
    @JvmStatic
    fun decide(found: Boolean, locked: Boolean, needsMainPin: Boolean, favorite: Boolean): Result = when {
        !found -> Result.NOT_FOUND
        locked && needsMainPin -> Result.ASK_PASSWORD
        favorite -> Result.REMOVED
        else -> Result.ADDED
    }
}
