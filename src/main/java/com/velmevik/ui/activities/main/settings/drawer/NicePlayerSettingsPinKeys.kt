/*
 * Builds GridLayout parameters for key index in row index / 3 and column index % 3. For example,
 * index 7 lands in row 2, column 1, as a 76 by 52 dp cell with 4 dp margins.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.view.View
import android.widget.GridLayout

/** Cell of PIN key [index] in the 3-column keypad grid. */
internal object NicePlayerSettingsPinKeys {
    private const val COLUMNS = 3

    @JvmStatic
    fun parameters(key: View, index: Int): GridLayout.LayoutParams {
        val density = key.resources.displayMetrics.density
        fun dp(value: Int) = (value * density + 0.5f).toInt()
        return GridLayout.LayoutParams(
            GridLayout.spec(index / COLUMNS), GridLayout.spec(index % COLUMNS)
        ).apply {
            width = dp(76)
            height = dp(52)
            setMargins(dp(4), dp(4), dp(4), dp(4))
        }
    }
}
