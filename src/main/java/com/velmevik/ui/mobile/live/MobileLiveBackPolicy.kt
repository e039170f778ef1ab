package com.velmevik.ui.mobile.live

/**
 * Declaration order sets the close priority: PIN closes before DIALOG, and SEARCH closes last.
 */
object MobileLiveBackPolicy {
    // Declaration order is the priority used by topLayer: earlier entries are closed first.
    enum class Layer {
        PIN,
        DIALOG,
        PROGRAM_DETAILS,
        PROGRAMS,
        CATEGORIES,
        SECTIONS,
        SEARCH
    }

    enum class Action {
        CLOSE_LAYER,
        COLLAPSE_APP
    }

    @JvmStatic
    fun topLayer(open: Set<Layer>): Layer? = Layer.entries.firstOrNull { it in open }

    /**
     * Back closes a layer while any layer is open. Only an empty set lets back collapse the app.
     */
    @JvmStatic
    fun action(open: Set<Layer>): Action = if (open.isEmpty()) Action.COLLAPSE_APP else Action.CLOSE_LAYER
}
