/*
 * Sizes a wizard page's content view inside a NestedScrollView in one of three modes: a fixed
 * rounded card, a full-frame centred column, or a phone-width column. apply picks the mode from
 * MobileTabletLayout and rewrites padding, minimum height, FrameLayout params and background
 * together. reflowFullFrameHeader is a separate step that rechains header constraints only in
 * full-frame mode. All dp values are turned into pixels by dp.
 */
package com.velmevik.ui.mobile

import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView

import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.theme.AnyPlayer2Focus

/**
 * Applies a bounded card frame to mobile wizard pages.
 */
object MobileWizardCard {
    const val CARD_WIDTH_DP = MobileTabletLayout.LOGIN_CARD_WIDTH_DP
    const val CARD_HEIGHT_DP = MobileTabletLayout.LOGIN_CARD_HEIGHT_DP
    /** One readable column. */
    const val CONTENT_WIDTH_DP = 360
    const val RADIUS_DP = 7f

    data class Frame(val heightDp: Int, val topDp: Int)

    @JvmStatic
    fun frame(viewportHeightDp: Int, requestedHeightDp: Int = CARD_HEIGHT_DP): Frame {
        /**
         * Height is capped at the viewport minus 24 dp, and the top is half the leftover space. A
         * 600 dp viewport with the default 680 gives height 576 and top 12; a 900 dp viewport
         * gives 680 and 110.
         */
        require(viewportHeightDp > 0) { "Viewport height must be positive" }
        val height = minOf(requestedHeightDp, viewportHeightDp - MobileTabletLayout.CARD_PAD_DP)
        return Frame(height, (viewportHeightDp - height) / 2)
    }

    /**
     * Centres the 360 dp column, so a 560 dp card gives 100 dp on each side.
     */
    @JvmStatic
    fun contentInsetDp(cardWidthDp: Int): Int = (cardWidthDp - CONTENT_WIDTH_DP) / 2

    /** Centre tall cards; let short viewports scroll from the top. */
    @JvmStatic
    fun verticalGravity(screenHeightDp: Int, cardHeightDp: Int): Int =
        if (MobileTabletLayout.cardVerticallyCentered(screenHeightDp, cardHeightDp))
            /**
             * Equal heights still centre, because cardVerticallyCentered uses >=.
             */
            Gravity.CENTER_VERTICAL else Gravity.TOP

    /** Apply after setContentView on a scroll + constraint root. */
    @JvmStatic
    @JvmOverloads
    fun apply(
        scroll: NestedScrollView,
        content: ConstraintLayout,
        configuration: Configuration,
        cardWidthDp: Int = CARD_WIDTH_DP,
        cardHeightDp: Int = CARD_HEIGHT_DP,
        centreContent: Boolean = true
    ) {
        // The card mode also requires the screen to be at least as wide as the card.
        val wide = MobileTabletLayout.isWizardCard(configuration) &&
            configuration.screenWidthDp >= cardWidthDp
        val fullFrame = MobileTabletLayout.wizardFullFrame(
            configuration.screenWidthDp, configuration.screenHeightDp)
        val context = content.context

        // Fills the viewport except in card mode, where the card keeps its own height and the
        // scroll view centres nothing.
        scroll.setFillViewport(!wide)

        val frame = frame(configuration.screenHeightDp, cardHeightDp)
        // Zero marks "no fixed column" for the width choice below.
        val fullFrameWidth = if (fullFrame && centreContent) {
            MobileTabletLayout.fullFrameContentWidthDp(configuration.screenWidthDp)
        } else 0

        val inset = if (wide && centreContent) dp(content, contentInsetDp(cardWidthDp)) else 0
        content.setPaddingRelative(inset, content.paddingTop, inset, content.paddingBottom)
        // In card mode the minimum height holds the frame height while wrap_content lets taller
        // content grow.
        content.minHeight = if (wide) dp(content, frame.heightDp) else 0

        (content.layoutParams as? FrameLayout.LayoutParams)?.let {
            // Order matters: card mode wins, then a fixed full-frame column, then full frame
            // without centring fills the parent.
            it.width = when {
                wide -> dp(content, cardWidthDp)
                fullFrameWidth > 0 -> dp(content, fullFrameWidth)
                fullFrame -> ViewGroup.LayoutParams.MATCH_PARENT
                else -> dp(content, MobileColumn.widthDp(configuration.screenWidthDp))
            }
            it.height = ViewGroup.LayoutParams.WRAP_CONTENT
            it.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            it.topMargin = if (wide) dp(content, frame.topDp) else 0
            // Reassigning the params makes the view lay out again with the new values.
            content.layoutParams = it
        }
        // Clearing the background outside card mode removes a fill left by an earlier apply.
        content.background = if (wide) AnyPlayer2Focus.fill(
            context, RADIUS_DP, Utils.getColor(R.color.anyplayer2_surface_1)
        ) else null
    }

    /**
     * On full-frame wizards, stacks the step badge under the title and the lead under the step,
     * so a long title grows downward.
     */
    @JvmStatic
    fun reflowFullFrameHeader(content: ConstraintLayout, configuration: Configuration,
                              title: View, step: View, lead: View) {
        // Returns early unless the viewport is full frame, so other layouts keep their
        // constraints.
        if (!MobileTabletLayout.wizardFullFrame(configuration.screenWidthDp,
                                               configuration.screenHeightDp)) return
        (title.layoutParams as? ConstraintLayout.LayoutParams)?.let {
            it.height = ViewGroup.LayoutParams.WRAP_CONTENT
            title.layoutParams = it
        }
        (step.layoutParams as? ConstraintLayout.LayoutParams)?.let {
            it.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Drops the old top anchor so only the below-title constraint places the step badge.
            it.topToTop = ConstraintLayout.LayoutParams.UNSET
            it.topToBottom = title.id
            it.topMargin = dp(content, 5)
            step.layoutParams = it
        }
        (lead.layoutParams as? ConstraintLayout.LayoutParams)?.let {
            it.topToTop = ConstraintLayout.LayoutParams.UNSET
            it.topToBottom = step.id
            it.topMargin = dp(content, 16)
            lead.layoutParams = it
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 5 dp at density 2.625 gives 13.
     */
    private fun dp(view: View, value: Int): Int =
        Math.round(value * view.resources.displayMetrics.density)
}
