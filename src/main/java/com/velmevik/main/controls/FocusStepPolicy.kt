/*
 * Converts FocusGraph's four resolution kinds into three outcomes for callers: move, action or
 * nothing.
 */
package com.velmevik.main.controls

import com.velmevik.config.IConstants

object FocusStepPolicy {

    enum class Kind {
        MOVE,
        ACTION,
        NONE
    }

    /**
     * toId defaults to NO_ID, which only the NONE case relies on.
     */
    class Step @JvmOverloads constructor(
        @JvmField val kind: Kind,
        @JvmField val toId: Int = FocusGraph.NO_ID
    )

    @JvmStatic
    fun next(graph: FocusGraph, currentId: Int, lastId: Int, button: IConstants.BUTTON): Step {
        val resolved = graph.resolve(currentId, lastId, button)
        return when (resolved.kind) {
            FocusGraph.Kind.MOVE -> Step(Kind.MOVE, resolved.toId)
            FocusGraph.Kind.ACT -> Step(Kind.ACTION, currentId)
            // MOVE_AND_ACT collapses into ACTION on the target, so it differs from a plain act
            // only by toId.
            FocusGraph.Kind.MOVE_AND_ACT -> Step(Kind.ACTION, resolved.toId)
            FocusGraph.Kind.NONE -> Step(Kind.NONE)
        }
    }
}
