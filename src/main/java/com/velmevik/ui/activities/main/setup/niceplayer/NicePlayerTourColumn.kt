package com.velmevik.ui.activities.main.setup.niceplayer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * A vertical column that, when the height offered to it is bounded, gives back the vertical spacing
 * between its children so the column fits.
 *
 * The children's top margins are treated as one shared pool: each child contributes the part of its
 * margin above a [MIN_GAP_DP] floor, and the overflow is taken from the children proportionally to
 * that slack. The column never takes more than the pool holds.
 *
 * Under an `UNSPECIFIED` height children measure at their real margins, so nothing is touched.
 */
internal class NicePlayerTourColumn @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Pixels given back by the last [onMeasure] (0 when the column fit, or was unbounded).
     */
    var compactedPx: Int = 0
        private set

    /**
     * Null or a stale size forces a fresh capture on the next measure.
     */
    private var approvedMargins: IntArray? = null

    /**
     * Each captured child's intrinsic top margin, kept across cache drops so a re-capture reuses it.
     */
    private val approvedByChild = HashMap<View, Int>()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The captured margins are restored before every measure. Without this, each pass would
        // compact margins that an earlier pass had already shrunk, and the gaps would keep
        // shrinking.
        val approved = approvedMargins()
        applyMargins(approved)
        // This is reset before the branch, so an unbounded pass or a column that fits reports 0.
        compactedPx = 0
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val bound = MeasureSpec.getSize(heightMeasureSpec)
            // This unconstrained pass gives the column's natural height at full margins. Any
            // overshoot past the bound is what has to be given back. Both AT_MOST and EXACTLY
            // reach this branch.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val excess = measuredHeight - bound
            if (excess > 0) compactedPx = compactBy(approved, excess)
        }
        // The final measure uses the caller's real spec, so it sees the compacted margins. If
        // nothing was compacted, it sees the restored full margins.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // The cache is dropped so the next measure captures a margin for the new child.
        approvedMargins = null
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        approvedByChild.remove(child)?.let { (child.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = it }
        approvedMargins = null
    }

    /**
     * Each child's intrinsic top margin — its natural breathing room, captured before any compaction
     * so every pass redistributes the same pool. Re-captured whenever the child count changes, so
     * children added after the first measure still participate.
     */
    private fun approvedMargins(): IntArray {
        val captured = approvedMargins
        // The cache is reused only while its size still matches the child count. The add and
        // remove hooks also clear it.
        if (captured != null && captured.size == childCount) return captured
        return IntArray(childCount) { index ->
            getChildAt(index)?.let { approvedByChild[it] } ?: marginsOf(index)?.topMargin ?: 0
        }.also { fresh ->
            approvedByChild.clear()
            fresh.forEachIndexed { index, value -> getChildAt(index)?.let { approvedByChild[it] = value } }
            approvedMargins = fresh
        }
    }

    private fun applyMargins(margins: IntArray) {
        margins.forEachIndexed { index, value -> marginsOf(index)?.topMargin = value }
    }

    private fun compactBy(approved: IntArray, deficit: Int): Int {
        // For example, density 2 gives a 6 px floor. A child already at or under the floor has no
        // slack.
        val floorPx = (MIN_GAP_DP * resources.displayMetrics.density).roundToInt()
        val slack = IntArray(approved.size) { index -> max(0, approved[index] - floorPx) }
        var totalSlack = 0
        var biggest = -1
        slack.forEachIndexed { index, value ->
            totalSlack += value
            // A strict greater-than keeps the lowest index on ties. With slack [5, 5, 5], index 0
            // is chosen.
            if (biggest < 0 || value > slack[biggest]) biggest = index
        }
        // No child has slack above the floor, so nothing is taken. Margins stay at their captured
        // values and the column may overflow.
        if (totalSlack <= 0) return 0
        // The column never takes more than the pool holds. If the deficit is larger, the column
        // still overflows by the difference.
        val needed = min(deficit, totalSlack)
        // Proportional shares are rounded; the rounding remainder goes to the biggest-slack child
        // (reachable: totalSlack > 0) and is clamped to its slack, so nothing is over-taken.
        val reduction = IntArray(approved.size)
        var assigned = 0
        for (index in reduction.indices) {
            if (slack[index] == 0) continue
            // Worked example: slack [5, 5, 5] (total 15) with 10 px needed gives 3.33 each,
            // rounded to 3. That assigns 9 px.
            reduction[index] = (needed.toFloat() * slack[index] / totalSlack).roundToInt()
            assigned += reduction[index]
        }
        if (assigned != needed) {
            // The remainder can be negative when shares round up. For example, slack [5, 5] with 5
            // px needed gives 3 + 3 = 6, so -1 comes back off index 0.
            val remainder = needed - assigned
            // Continuing the example, 3 + 1 = 4 px lands on index 0, within its slack of 5. The
            // clamp keeps the result between 0 and that child's slack.
            reduction[biggest] = (reduction[biggest] + remainder).coerceIn(0, slack[biggest])
            // The total is recomputed because the clamp can stop the remainder from fully landing.
            // The value returned is what was actually taken.
            assigned = reduction.sum()
        }
        // A child without MarginLayoutParams was captured as 0 and has no slack, so it is skipped
        // here.
        for (index in reduction.indices) marginsOf(index)?.topMargin = approved[index] - reduction[index]
        return assigned
    }

    /**
     * This is null for an index with no child, or for a child whose layout params carry no
     * margins.
     */
    private fun marginsOf(index: Int): ViewGroup.MarginLayoutParams? =
        getChildAt(index)?.layoutParams as? ViewGroup.MarginLayoutParams

    private companion object {
        /** Smallest top margin, in dp, a child keeps when the column compacts. */
        const val MIN_GAP_DP = 3f
    }
}
