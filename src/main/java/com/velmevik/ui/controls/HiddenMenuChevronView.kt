/*
 * Shows non-focusable chevron text in the theme accent colour, re-applying it on construction, on
 * attach and on each theme-change callback; it listens for theme changes only while attached to a
 * window.
 */
package com.velmevik.ui.controls

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.velmevik.ui.theme.AnyPlayer2Theme

/** Non-focusable chevron text tinted with the theme accent colour. */
class HiddenMenuChevronView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatTextView(context, attrs, defStyleAttr), AnyPlayer2Theme.Listener {

    init {
        isFocusable = false
        isFocusableInTouchMode = false
        paint.isSubpixelText = true
        render()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AnyPlayer2Theme.addListener(this)
        // Re-applies the colour because a theme change while detached was never heard, since no
        // listener was registered then.
        render()
    }

    override fun onDetachedFromWindow() {
        AnyPlayer2Theme.removeListener(this)
        super.onDetachedFromWindow()
    }

    override fun onAnyPlayer2ThemeChanged() = render()

    private fun render() {
        setTextColor(AnyPlayer2Theme.accent())
    }
}
