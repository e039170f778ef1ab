package com.velmevik.ui.pointer

/**
 * Решает, куда перенести фокус при клике по карточке: без кнопок — к контенту,
 * при видимом курсоре — к кнопке с фокусом, иначе фокус не переносится.
 */
object PointerFocusJumpPolicy {
    enum class Action {
        NONE,
        CONTENT,
        FOCUSED_BUTTON,
    }

    @JvmStatic
    fun clickOnCard(hasButtons: Boolean, cursorVisible: Boolean): Action = when {
        // With no buttons, content gets focus even when the cursor is visible.
        !hasButtons -> Action.CONTENT
        cursorVisible -> Action.FOCUSED_BUTTON
        else -> Action.NONE
    }
}
