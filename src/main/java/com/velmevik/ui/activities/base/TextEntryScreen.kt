package com.velmevik.ui.activities.base

/**
 * <p><h2>A screen that owns the field being filled.</h2></p>
 *
 * Marker interface: screens implementing it receive hardware keys (see [TextEntryRouting]).
 */
interface TextEntryScreen
