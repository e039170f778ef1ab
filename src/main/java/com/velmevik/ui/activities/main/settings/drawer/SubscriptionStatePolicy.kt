/*
 * Marks a subscription ACTIVE when its expiry text is non-empty after trimming; null, empty or
 * blank text gives INACTIVE.
 */
package com.velmevik.ui.activities.main.settings.drawer

object SubscriptionStatePolicy {
    enum class State { ACTIVE, INACTIVE }

    @JvmStatic
    fun state(expires: String?): State =
        if (expires?.trim()?.isNotEmpty() == true) State.ACTIVE else State.INACTIVE

    @JvmStatic
    fun isActive(expires: String?): Boolean = state(expires) == State.ACTIVE
}
