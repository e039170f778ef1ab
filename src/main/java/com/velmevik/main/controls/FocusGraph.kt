package com.velmevik.main.controls

import com.velmevik.config.IConstants

/**
 * Declarative focus graph used by stateful screens.
 *
 * A node is a UI element which can be focused and which can declare what happens
 * when a specific button is pressed:
 * - `act` executes an action on the current focused node;
 * - `motion` changes the focused node optionally requiring a previous focused node.
 *
 * The resolver is intentionally local: it resolves movement without hardcoding
 * these rules into every screen.
 */
class FocusGraph {

    companion object {
        /**
         * Returned by firstId on an empty graph.
         */
        const val NO_ID = -1
        /**
         * Wildcard for requiredLastId, so a required last id of 0 matches any last id.
         */
        const val ANY_LAST = 0

        @JvmField
        val ARROWS = listOf(
            IConstants.BUTTON.UP,
            IConstants.BUTTON.DOWN,
            IConstants.BUTTON.LEFT,
            IConstants.BUTTON.RIGHT
        )
    }

    enum class Kind {
        NONE,
        ACT,
        MOVE,
        MOVE_AND_ACT
    }

    /**
     * fromId equals toId for ACT and NONE.
     */
    class Step(
        @JvmField val kind: Kind,
        @JvmField val fromId: Int,
        @JvmField val toId: Int
    ) {
        override fun toString(): String {
            return "$kind($fromId -> $toId)"
        }
    }

    private class Edge(
        val targetId: Int,
        val requiredLastId: Int,
        val button: IConstants.BUTTON
    )

    private class Node(val id: Int) {
        val actions: MutableList<Edge> = ArrayList()
        val motions: MutableList<Edge> = ArrayList()
    }

    /**
     * Insertion order: firstId returns the first added node.
     */
    private val nodes = ArrayList<Node>()

    fun addNode(id: Int) {
        nodes += Node(id)
    }

    /**
     * Adds to every node with this id; an unknown id is ignored, so declare nodes before their
     * edges.
     */
    fun addAction(id: Int, targetId: Int, button: IConstants.BUTTON) {
        for (node in nodes) {
            if (node.id == id) {
                node.actions += Edge(targetId, ANY_LAST, button)
            }
        }
    }

    fun addMotion(id: Int, targetId: Int, requiredLastId: Int, button: IConstants.BUTTON) {
        for (node in nodes) {
            if (node.id == id) {
                node.motions += Edge(targetId, requiredLastId, button)
            }
        }
    }

    fun isEmpty(): Boolean {
        return nodes.isEmpty()
    }

    fun contains(id: Int): Boolean {
        return node(id) != null
    }

    fun ids(): List<Int> {
        return nodes.map { it.id }
    }

    fun firstId(): Int {
        return if (nodes.isEmpty()) NO_ID else nodes[0].id
    }

    /**
     * Actions win over motions; within each list the first matching edge in insertion order wins.
     * An unknown currentId gives NONE.
     */
    fun resolve(currentId: Int, lastId: Int, button: IConstants.BUTTON): Step {
        val node = node(currentId) ?: return Step(Kind.NONE, currentId, currentId)

        for (action in node.actions) {
            if (action.button != button) {
                continue
            }
            // A self-target acts in place; another existing target moves focus there and acts.
            if (action.targetId == node.id) {
                return Step(Kind.ACT, node.id, node.id)
            }
            if (contains(action.targetId)) {
                return Step(Kind.MOVE_AND_ACT, node.id, action.targetId)
            }
        }

        for (motion in node.motions) {
            if (motion.button != button) {
                continue
            }
            if (motion.requiredLastId != ANY_LAST && motion.requiredLastId != lastId) {
                continue
            }
            // Motions to absent nodes are skipped, letting a later matching edge apply.
            if (contains(motion.targetId)) {
                return Step(Kind.MOVE, node.id, motion.targetId)
            }
        }

        return Step(Kind.NONE, currentId, currentId)
    }

    private fun node(id: Int): Node? {
        for (node in nodes) {
            if (node.id == id) {
                return node
            }
        }
        return null
    }
}
