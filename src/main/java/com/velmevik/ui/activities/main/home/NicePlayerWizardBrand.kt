package com.velmevik.ui.activities.main.home

import android.view.View
import android.view.ViewGroup
import com.velmevik.R
import com.velmevik.ui.controls.NicePlayerBrandView

object NicePlayerWizardBrand {

    /** Replaces the wordmark placeholder inside a setup screen header. */
    fun install(root: View) {
        replace(root)
    }

    /**
     * Walks the view tree and swaps every view with the header brand id
     * for a brand view of 168 x 44 dp in the same position.
     */
    private fun replace(view: View) {
        if (view !is ViewGroup) return
        // Walks backwards so replacing the child at index never shifts the children still to be
        // visited.
        for (index in view.childCount - 1 downTo 0) {
            val child = view.getChildAt(index)
            if (child.id == R.id.setupHeaderBrand) {
                val brand = NicePlayerBrandView(child.context)
                // Keeps the same id so lookups by setupHeaderBrand find the new view.
                brand.id = R.id.setupHeaderBrand
                val params = child.layoutParams
                // At density 2.0 this gives 336 x 88 px. The old child's layout params are reused,
                // keeping its other values.
                params.width = (168 * brand.resources.displayMetrics.density).toInt()
                params.height = (44 * brand.resources.displayMetrics.density).toInt()
                brand.layoutParams = params
                view.removeViewAt(index)
                // The new view is not descended into.
                view.addView(brand, index)
            } else {
                replace(child)
            }
        }
    }
}
