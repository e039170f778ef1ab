package com.velmevik.main.player

object StreamDomainRotation {

    const val NO_DOMAIN: Int = -1

    /**
     * Picks the next provider domain to try after a stream error, rotating over the
     * domain pool.
     *
     * [current] is the domain host of the playback that just failed; it is counted in
     * [used]. Each call returns a domain not tried yet and marks it used. When the pool
     * runs dry the set is reset and rotation starts again from the first domain
     * (poolReset=true). If nothing can be picked, index is [NO_DOMAIN].
     */
    @JvmStatic
    fun select(names: List<String>, used: BooleanArray, current: String?): Choice {
        // A used array of another length is refused rather than indexed, since nextUnused relies
        // on one flag per name.
        if (names.isEmpty() || used.size != names.size) {
            return Choice(NO_DOMAIN, false)
        }
        var next = nextUnused(names, used, current)
        if (next != NO_DOMAIN) {
            used[next] = true
            return Choice(next, false)
        }
        /* Pool exhausted: start a new round from the first domain. */
        used.fill(false)
        // Passing null keeps the failed domain pickable here, so a one-domain pool returns index 0
        // with poolReset=true.
        next = nextUnused(names, used, null)
        if (next == NO_DOMAIN) {
            return Choice(NO_DOMAIN, true)
        }
        used[next] = true
        return Choice(next, true)
    }

    private fun nextUnused(names: List<String>, used: BooleanArray, current: String?): Int {
        for (i in names.indices) {
            // The failed domain is marked only if the scan reaches it; a free index earlier in the
            // list is returned first.
            if (!current.isNullOrEmpty() && names[i] == current) {
                /* the domain that just failed counts as used */
                used[i] = true
                continue
            }
            if (!used[i]) return i
        }
        return NO_DOMAIN
    }

    /** [index] of the next domain to try, or [NO_DOMAIN]; [poolReset] means rotation wrapped. */
    class Choice(@JvmField val index: Int, @JvmField val poolReset: Boolean)
}
