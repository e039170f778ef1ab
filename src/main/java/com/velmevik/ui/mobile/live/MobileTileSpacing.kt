package com.velmevik.ui.mobile.live

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Horizontal spacing of a tile grid: each cell is inset within its span so the tiles sit
// at MobileTileGridPolicy's positions; rows after the first get rowGapPx on top.
class MobileTileSpacing(
    private val tilePx: Int,
    private val rowGapPx: Int ) : RecyclerView.ItemDecoration()
{
    override fun getItemOffsets( outRect: Rect, view: View, parent: RecyclerView,
                                 state: RecyclerView.State )
    {
        // Only a GridLayoutManager gets offsets.
        val lm = parent.layoutManager as? GridLayoutManager
            ?: return
        val pos = parent.getChildAdapterPosition( view )
        // A view with no adapter position gets no offsets.
        if ( pos == RecyclerView.NO_POSITION )
            return
        val columns = lm.spanCount
        // Assumes every item takes exactly one span.
        val column = pos % columns
        val content = parent.width - parent.paddingStart - parent.paddingEnd
        // With no usable width, the offsets stay at zero.
        if ( content <= 0 )
            return
        // INSETS, not gaps: the edges land on the same integer for a column on every row
        outRect.left = MobileTileGridPolicy.startInsetPx( column, content, columns, tilePx )
        outRect.right = MobileTileGridPolicy.endInsetPx( column, content, columns, tilePx )
        // The first row has no gap above it.
        outRect.top = if ( pos < columns ) 0 else rowGapPx
    }
}
