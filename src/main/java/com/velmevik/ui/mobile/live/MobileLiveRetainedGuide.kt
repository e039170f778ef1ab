/*
 * Shows a guide fragment over a player fragment in one container. It does this with a back-stack
 * transaction that hides the player and adds the guide. A reference to the player is written into
 * the guide's arguments, so it can be recovered later. Because `commit` is asynchronous, the guide
 * is also held in memory until the back stack changes. `close` pops that entry, which shows the
 * player again, and `dispose` detaches the listener.
 */
package com.velmevik.ui.mobile.live

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** Shows the guide over the retained player fragment and remembers that player as its owner. */
class MobileLiveRetainedGuide(
    private val fragments: FragmentManager,
    private val containerId: Int
) {
    /**
     * Covers the gap between `commit` and the transaction running, when a tag lookup does not yet
     * find an added guide. This stops a second `open` from stacking another guide.
     */
    private var pendingGuide: Fragment? = null
    private val changed = FragmentManager.OnBackStackChangedListener { pendingGuide = null }

    init { fragments.addOnBackStackChangedListener(changed) }

    fun guide(): Fragment? =
        fragments.findFragmentByTag(TAG)
            ?.takeIf { it.isAdded }
            ?: pendingGuide

    fun player(): Fragment? {
        val guide = guide() ?: return null
        return fragments.getFragment(guide.arguments ?: return null, OWNER)?.takeIf { it.isAdded }
    }

    /**
     * Returns false when the transaction cannot be committed, or when `player` is not the fragment
     * currently in the container. Returns true without changes if a guide is already present. The
     * arguments are copied into a new Bundle before the owner is added.
     */
    fun open(player: Fragment, guide: Fragment): Boolean {
        if (fragments.isStateSaved || fragments.isDestroyed) return false
        if (guide() != null) return true
        if (!player.isAdded || fragments.findFragmentById(containerId) !== player) return false
        val arguments = Bundle(guide.arguments ?: Bundle())
        fragments.putFragment(arguments, OWNER, player)
        guide.arguments = arguments
        fragments.beginTransaction()
            .setReorderingAllowed(true)
            .hide(player)
            .add(containerId, guide, TAG)
            .addToBackStack(TAG)
            .commit()
        pendingGuide = guide
        return true
    }

    fun close(): Boolean {
        if (fragments.isStateSaved || fragments.isDestroyed || guide() == null) return false
        // Pops up to and including the guide's entry, reversing the hide-and-add and showing the
        // player again.
        val popped = fragments.popBackStackImmediate(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (popped) pendingGuide = null
        return popped
    }

    fun dispose() { fragments.removeOnBackStackChangedListener(changed); pendingGuide = null }
    companion object { const val TAG = "niceplayer.retained.live.guide"; private const val OWNER = "niceplayer.retained.live.owner" }
}
