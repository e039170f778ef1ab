/*
 * Pure decisions for pointer input: hover needs real movement over an existing item, and a click
 * on an item either selects it or hovers before running the item's own action.
 */
package com.velmevik.ui.pointer

object PointerBridgePolicy {

    enum class ClickAction {
        IGNORE,
        SELECT,
        HOVER_THEN_ACTION,
    }

    @JvmStatic
    fun shouldHover(isPointer: Boolean, hasMoved: Boolean, itemExists: Boolean): Boolean =
        isPointer && hasMoved && itemExists

    @JvmStatic
    fun clickAction(itemExists: Boolean, hasOwnAction: Boolean): ClickAction =
        when {
            !itemExists -> ClickAction.IGNORE
            hasOwnAction -> ClickAction.HOVER_THEN_ACTION
            else -> ClickAction.SELECT
        }
}
