package com.velmevik.ui.mobile.live

import com.velmevik.main.dto.TVProgramItem

/**
 * One-shot handoff into the live tab: a request is stored and then read
 * (and cleared) once by the consumer.
 */
object MobileLiveHandoff {

    /** A layer for the live tab to open. */
    enum class Layer { CATEGORIES, PROGRAMS, SEARCH }

    /**
     * Each slot holds one request. A second request made before it is consumed overwrites the
     * first.
     */
    private var pendingLayer: Layer? = null
    private var archiveProgram: TVProgramItem? = null

    @JvmStatic fun requestLayer(layer: Layer?) { pendingLayer = layer }
    /**
     * Returns the stored layer and clears it, so the next call returns null.
     */
    @JvmStatic fun consumeLayer(): Layer? = pendingLayer.also { pendingLayer = null }

    @JvmStatic fun requestArchive(program: TVProgramItem?) { archiveProgram = program }
    @JvmStatic fun consumeArchive(): TVProgramItem? = archiveProgram.also { archiveProgram = null }

    /**
     * Resets only the archive request and leaves pendingLayer as it is.
     */
    @JvmStatic fun clear() { archiveProgram = null }
}
