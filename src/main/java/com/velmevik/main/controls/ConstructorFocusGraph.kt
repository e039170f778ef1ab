/*
 * Declares the constructor screen's four-node focus graph. Only BACK_UI and SAVE_UI react, and
 * only to CENTER, so GROUPS_UI and CHANNELS_UI resolve every button to NONE.
 */
package com.velmevik.main.controls

import com.velmevik.config.IConstants

/** Focus-граф экрана конструктора. */
object ConstructorFocusGraph {

    const val GROUPS_UI = 1
    const val CHANNELS_UI = 4
    const val BACK_UI = 5
    const val SAVE_UI = 6

    @JvmStatic
    fun build(): FocusGraph = FocusGraph().apply {
        node(GROUPS_UI)
        node(CHANNELS_UI)
        node(BACK_UI)
        node(SAVE_UI)

        act(BACK_UI, IConstants.BUTTON.CENTER)
        act(SAVE_UI, IConstants.BUTTON.CENTER)
    }
}
