/*
 * Thin extension wrappers that map short declarations onto FocusGraph's add methods.
 */
package com.velmevik.main.controls

import com.velmevik.config.IConstants

/** DSL-sugar поверх [FocusGraph] для декларативного описания переходов. */

fun FocusGraph.node(id: Int) = addNode(id)

/**
 * addAction attaches only to an already added node, so act must follow node for the same id;
 * targeting the node itself makes resolve return ACT.
 */
fun FocusGraph.act(id: Int, button: IConstants.BUTTON) = addAction(id, id, button)

/**
 * ANY_LAST means the previously focused id is never checked.
 */
fun FocusGraph.motion(fromId: Int, toId: Int, button: IConstants.BUTTON) =
    addMotion(fromId, toId, FocusGraph.ANY_LAST, button)

fun FocusGraph.button(id: Int) {
    node(id)
    act(id, IConstants.BUTTON.CENTER)
    act(id, IConstants.BUTTON.BACK)
}
