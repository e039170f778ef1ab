package com.velmevik.main.playlist

/**
 * The list of sources worth trying for one playlist fetch. A URL the user
 * typed is used on its own; otherwise the provider URLs are used.
 */
object PlaylistFetchPlan {

    @JvmStatic
    fun urls(userLink: String?, providerUrls: List<String>?): List<String> {
        val user = PlaylistSourcePolicy.normaliseLink(userLink)
        // A non-empty user link replaces the provider URLs entirely. A null provider list yields
        // an empty plan.
        if (user.isNotEmpty()) return listOf(user)
        return providerUrls ?: emptyList()
    }
}
