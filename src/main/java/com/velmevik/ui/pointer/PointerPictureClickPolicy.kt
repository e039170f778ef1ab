package com.velmevik.ui.pointer

/**
 * Клик по картинке даёт OK, если боковая панель закрыта; при открытой панели
 * ничего не делает.
 */
object PointerPictureClickPolicy {
    enum class Action {
        NONE,
        OK,
    }

    /**
     * An open panel blocks OK.
     */
    @JvmStatic
    fun click(panelOpen: Boolean): Action=
        if (panelOpen) Action.NONE else Action.OK
}
