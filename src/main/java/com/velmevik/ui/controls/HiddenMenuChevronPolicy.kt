package com.velmevik.ui.controls

/**
 * Pure rules for hidden-menu chevrons: whether a chevron shows for the active
 * list and which menu it leads to.
 */
object HiddenMenuChevronPolicy {

    enum class Destination { NONE, GROUPS, SECTIONS, CATEGORIES }

    /** The chevron shows while the channel list or the group list is the active one. */
    @JvmStatic
    fun isVisible(active: Int, channels: Int, groups: Int): Boolean =
        active == channels || active == groups

    @JvmStatic
    fun destination(active: Int, channels: Int, groups: Int): Destination = when {
        active == channels -> Destination.GROUPS
        active == groups -> Destination.SECTIONS
        else -> Destination.NONE
    }

    /**
     * This is a fixed destination, independent of which list is active.
     */
    @JvmStatic
    fun libraryDestination(): Destination = Destination.CATEGORIES
}
