package com.velmevik.ui.theme

import android.app.Dialog
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R

/** The look of the PIN pads: dots, keys, the field, pill buttons and the dialog card. */
object AnyPlayer2PinPad {

    /** A PIN has four digits. */
    private const val DOTS = 4

    /** The digit a key stands for, from the number row or the keypad; -1 for any other key. */
    @JvmStatic
    fun digitForKeyCode(keyCode: Int): Int = when (keyCode) {
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> keyCode - KeyEvent.KEYCODE_0
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> keyCode - KeyEvent.KEYCODE_NUMPAD_0
        else -> -1
    }

    /** Fills the container with the four empty dots. */
    @JvmStatic
    fun bindDots(container: ViewGroup) {
        container.removeAllViews()
        val size = container.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_lib_pin_dot)
        val gap = container.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_lib_pin_dot_gap)
        repeat(DOTS) { i ->
            val dot = View(container.context)
            val lp = LinearLayout.LayoutParams(size, size)
            if (i > 0) lp.marginStart = gap
            container.addView(dot, lp)
        }
        setDots(container, 0)
    }

    /** The first [filled] dots in the accent, the rest as outlines. */
    @JvmStatic
    fun setDots(container: ViewGroup, filled: Int) {
        val context = container.context
        val outline = context.getColor(R.color.anyplayer2_outline_strong)
        for (i in 0 until container.childCount) {
            container.getChildAt(i).background =
                if (i < filled) AnyPlayer2Focus.fill(context, 99f, AnyPlayer2Theme.accent())
                else AnyPlayer2Focus.fill(context, 99f, Color.TRANSPARENT, outline, 2f)
        }
    }

    /** A keypad key: accent-filled under focus (or when [accent]); an icon key is quieter at rest. */
    @JvmStatic
    fun key(view: View, focused: Boolean, accent: Boolean, icon: Boolean) {
        val context = view.context
        val on = focused || accent
        view.background = AnyPlayer2ButtonSurface.paint(context, on,
            context.getColor(R.color.anyplayer2_surface_2), context.getColor(R.color.anyplayer2_outline_subtle))
        (view as? TextView)?.setTextColor(when {
            on -> AnyPlayer2Theme.onAccent()
            icon -> context.getColor(R.color.anyplayer2_text_secondary)
            else -> context.getColor(R.color.anyplayer2_text_primary)
        })
        AnyPlayer2Motion.focusScale(view, focused, AnyPlayer2Motion.FOCUS_SCALE_ROW)
    }

    /** The PIN field: an accent outline while it takes input. */
    @JvmStatic
    fun field(view: View, active: Boolean) {
        val context = view.context
        view.background = AnyPlayer2Focus.fill(context, AnyPlayer2ButtonSurface.RADIUS_DP,
            context.getColor(R.color.anyplayer2_surface_1),
            if (active) AnyPlayer2Theme.accent() else context.getColor(R.color.anyplayer2_outline),
            AnyPlayer2ButtonSurface.OUTLINE_DP)
    }

    /** A pill button (a text, or a group holding texts): accent under focus. */
    @JvmStatic
    fun pill(view: View, focused: Boolean) {
        val context = view.context
        view.background = AnyPlayer2ButtonSurface.paint(context, AnyPlayer2ButtonSurface.spec(focused,
            AnyPlayer2Theme.accent(), context.getColor(R.color.anyplayer2_surface_2),
            context.getColor(R.color.anyplayer2_outline)).copy(radiusDp = 99f))
        val text = if (focused) AnyPlayer2Theme.onAccent() else context.getColor(R.color.anyplayer2_text_primary)
        if (view is TextView) view.setTextColor(text)
        if (view is ViewGroup) for (i in 0 until view.childCount) (view.getChildAt(i) as? TextView)?.setTextColor(text)
        AnyPlayer2Motion.dialogButtonScale(view, focused)
    }

    /** The dialog's own dim is off: the scrim view dims the blurred backdrop and the card sits on it. */
    @JvmStatic
    fun dialogCard(dialog: Dialog, scrim: View, card: View) {
        dialog.window?.setDimAmount(0f)
        scrim.setBackgroundColor(scrim.context.getColor(R.color.anyplayer2_scrim))
        card.background = AnyPlayer2Focus.fill(card.context, 16f,
            AnyPlayer2Theme.panelColor(card.context.getColor(R.color.anyplayer2_surface_1)),
            card.context.getColor(R.color.anyplayer2_outline_subtle), 1f)
        AnyPlayer2Motion.dialogEnter(card)
    }
}
