/*
 * Slides a guide view sideways while navigation is open and hides its description for that time,
 * then puts both back on reset. Only one guide and description pair is tracked at a time. It also
 * remembers the visibility the description should have, so changes made while it is hidden
 * survive.
 */
package com.velmevik.ui.activities.main.playlist.channels

import android.animation.ValueAnimator
import android.view.View

import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Motion

/** Slides the Live guide while navigation is open and hides the grid description meanwhile; reset restores both. */
class GuideNavigationPresentation {
    private var guide: View? = null
    private var description: View? = null
    /**
     * The intended visibility. The actual visibility can be INVISIBLE while the guide is expanded.
     */
    private var descriptionVisibility = View.GONE
    private var expanded = false
    private var animator: ValueAnimator? = null

    fun setOpen(content: View, details: View?, open: Boolean) {
        // Identity checks mean a new pair first resets the old one.
        if (guide !== content || description !== details) {
            reset()
            guide = content
            description = details
            descriptionVisibility = details?.visibility ?: View.GONE
        }
        expanded = open
        paintDescription()
        // Cancelling first lets the new slide start from the current translationX.
        animator?.cancel()
        val target = if (open) content.resources.getDimension(R.dimen.niceplayer_live_guide_navigation_shift) else 0f
        animator = AnyPlayer2Motion.slide(content.translationX, target, { content.translationX = it }, null, 240L)
    }

    fun setDescriptionVisibility(details: View, visibility: Int) {
        // Views that are not tracked get the visibility directly.
        if (description !== details) {
            details.visibility = visibility
            return
        }
        descriptionVisibility = visibility
        paintDescription()
    }

    fun descriptionVisibility(details: View): Int =
        if (description === details) descriptionVisibility else details.visibility

    private fun paintDescription() {
        // Example: expanded with VISIBLE gives INVISIBLE, which keeps the layout space. GONE stays
        // GONE.
        description?.visibility =
            if (expanded && descriptionVisibility == View.VISIBLE) View.INVISIBLE else descriptionVisibility
    }

    fun reset() {
        animator?.cancel()
        animator = null
        guide?.translationX = 0f
        description?.visibility = descriptionVisibility
        guide = null
        description = null
        expanded = false
    }
}
