/*
 * Shows a digit overlay that builds a number from the digits passed to onDigit and commits it
 * after one second with no further digit. Each digit is checked and appended by
 * ChannelNumberEntryPolicy.append. An accepted digit stores the new number, redraws and shows the
 * view, restarts the single pending `fire` runnable on a main-looper handler, and reports the
 * partial number to the change listener. When `fire` runs, it clears the state and hides the view
 * before handing the number to Listener. Both commit and cancel report null to the change
 * listener.
 */
package com.velmevik.ui.controls

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velmevik.R
import com.velmevik.ui.remote.ChannelNumberEntryPolicy
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Remote-like number-entry overlay. Hidden until the first digit of a sequence
 * arrives: it appears with that digit, each next digit appends, and a 1-second
 * silence ends the sequence. Digits are committed through
 * [Listener.onNumberEntered] once the sequence ends.
 */
class ChannelNumberEntryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /** Notified as the sequence grows / ends. */
    fun interface ChangeListener {
        /**
         * Receives the partial number after each accepted digit, and null once the sequence is
         * cleared.
         */
        fun onEntryChanged(number: String?)
    }

    interface Listener {
        fun onNumberEntered(number: String)
    }

    private val titleTv: TextView
    private val numberTv: TextView
    var number: String? = null
        private set
    private var listener: Listener? = null
    private var changeListener: ChangeListener? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Returns without effect if no number is pending. It clears before notifying, so the listener
     * already sees isEntering as false.
     */
    private val fire = Runnable {
        val entered = number ?: return@Runnable
        clear()
        listener?.onNumberEntered(entered)
    }

    /** True while a digit sequence is in progress. */
    val isEntering: Boolean get() = number != null

    init {
        orientation = VERTICAL
        visibility = GONE
        LayoutInflater.from(context).inflate(R.layout.view_channel_number_entry, this, true)
        titleTv = findViewById(R.id.titleTv_ChannelNumberEntry)
        numberTv = findViewById(R.id.numberTv_ChannelNumberEntry)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setChangeListener(listener: ChangeListener?) {
        changeListener = listener
    }

    /**
     * A rejected digit (append returns null) changes nothing and returns false, so the caller can
     * handle the key some other way.
     */
    fun onDigit(digit: Int): Boolean {
        val next = ChannelNumberEntryPolicy.append(number, digit) ?: return false
        number = next
        render()
        // Removing the callback first keeps only one commit pending, so each digit restarts the
        // full 1000 ms window.
        handler.removeCallbacks(fire)
        handler.postDelayed(fire, 1000L)
        changeListener?.onEntryChanged(next)
        return true
    }

    fun cancel() {
        // When idle, this does nothing, so the change listener is not sent a second null.
        if (number == null) return
        clear()
    }

    private fun clear() {
        number = null
        handler.removeCallbacks(fire)
        visibility = GONE
        changeListener?.onEntryChanged(null)
    }

    private fun render() {
        val radius = resources.getDimensionPixelSize(R.dimen.anyplayer2_channel_number_entry_radius).toFloat()
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(AnyPlayer2Theme.panelColor(ContextCompat.getColor(context, R.color.anyplayer2_surface_2)))
        }
        AnyPlayer2Theme.typeface(context).let { font ->
            titleTv.typeface = font
            numberTv.setTypeface(font, Typeface.BOLD)
        }
        // For example, the number "12" displays as "12_".
        numberTv.text = number.orEmpty() + CARET
        visibility = VISIBLE
    }

    /**
     * Drops the pending commit so it cannot run after the view has left the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler.removeCallbacks(fire)
    }

    private companion object {
        /** Caret appended to the entered digits. */
        const val CARET = "_"
    }
}
