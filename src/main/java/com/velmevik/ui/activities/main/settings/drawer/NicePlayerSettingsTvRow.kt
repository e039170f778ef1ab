/*
 * Supplies the helpers that inflate and paint settings rows for the TV layout. create inflates the
 * shared row layout, and createChoice adapts it into a radio-like choice row, marked by a view tag
 * that paintChoiceMark checks. paintFocus and paintToggle restyle an existing row. Callers feed
 * toggleState's result into paintToggle, where null hides the switch entirely.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.velmevik.R
import com.velmevik.main.DiagReporter
import com.velmevik.main.time.NtpTime
import com.velmevik.ui.activities.main.home.BootStart
import com.velmevik.ui.activities.main.home.ExitLock
import com.velmevik.ui.activities.main.settings.ChannelsView
import com.velmevik.ui.theme.AnyPlayer2Focus
import kotlin.math.ceil

internal object NicePlayerSettingsTvRow {
    @JvmStatic
    fun create(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(R.layout.item_niceplayer_settings_tv_row, parent, false)

    /**
     * A row counts as one of these only if the layout's copy view is present. That is how recycled
     * views from other layouts are told apart.
     */
    @JvmStatic
    fun owns(row: View): Boolean = row.findViewById<View?>(R.id.niceplayerSettingsTvCopy) != null

    @JvmStatic
    fun choiceSupported(layer: SettingsCatalog.Screen.Layer, hasSelection: Boolean): Boolean =
        layer == SettingsCatalog.Screen.Layer.MODAL && hasSelection

    @JvmStatic
    fun createChoice(parent: ViewGroup): View = create(parent).also { row ->
        row.setTag(R.id.chevronTv_SettingsDrawerRow, true)
        row.findViewById<TextView>(R.id.labelTv_SettingsDrawerRow).textSize = 15f
        val mark = row.findViewById<TextView>(R.id.chevronTv_SettingsDrawerRow)
        // The mark's minimum size is 20dp in pixels, rounded. At density 2.0 that is 40.5,
        // truncated to 40.
        val size = (20f * mark.resources.displayMetrics.density + 0.5f).toInt()
        mark.text = "check"
        mark.textSize = 20f
        val lp = mark.layoutParams.apply {
            // The width is the larger of the minimum size and the measured text width, so the mark
            // text is never clipped.
            width = maxOf(size, ceil(mark.paint.measureText(mark.text.toString())).toInt())
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        mark.layoutParams = lp
        mark.minHeight = size
        mark.includeFontPadding = false
        // A new choice row starts unselected, with its mark hidden but still taking up space.
        paintChoiceMark(row, false)
    }

    // Reserve the field glyph's width while leaving no ghost icon on an unselected choice.
    @JvmStatic
    fun paintChoiceMark(row: View, selected: Boolean) {
        if (row.getTag(R.id.chevronTv_SettingsDrawerRow) != true) return
        val mark = row.findViewById<TextView>(R.id.chevronTv_SettingsDrawerRow)
        mark.text = "check"
        mark.visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }

    @JvmStatic
    fun refreshMinimum(row: View) {
        row.minimumHeight = row.resources.getDimensionPixelSize(R.dimen.niceplayer_settings_tv_row_min_h)
    }

    @JvmStatic
    fun paintFocus(row: View, focused: Boolean, accent: Int) {
        // The running animation is cancelled and the scale reset so that an earlier animation
        // cannot leave the row enlarged after focus moves.
        row.animate().cancel()
        row.scaleX = 1f; row.scaleY = 1f
        // The pixel dimension is divided by density so the radius is in the same units as the
        // literal radii passed to fill elsewhere.
        val radius = row.resources.getDimension(R.dimen.niceplayer_settings_tv_row_radius) /
            row.resources.displayMetrics.density
        row.background = if (focused) {
            AnyPlayer2Focus.fill(
                row.context, radius, accent,
                row.context.getColor(R.color.niceplayer_settings_tv_focus_outline), 2f
            )
        } else AnyPlayer2Focus.fill(row.context, radius, Color.TRANSPARENT)
    }

    @JvmStatic
    fun toggleState(action: SettingsCatalog.Action?): Boolean? = when (action) {
        SettingsCatalog.Action.TOGGLE_BOOT_START -> BootStart.isEnabled()
        SettingsCatalog.Action.TOGGLE_EXIT_LOCK -> ExitLock.isEnabled()
        SettingsCatalog.Action.TOGGLE_CHANNEL_NUMBERS -> ChannelsView.numbersEnabled()
        SettingsCatalog.Action.TOGGLE_DIAGNOSTIC_REPORTING -> DiagReporter.isEnabled()
        SettingsCatalog.Action.TOGGLE_NTP -> NtpTime.enabled()
        else -> null
    }

    @JvmStatic
    fun paintToggle(row: View, on: Boolean?, focused: Boolean, accent: Int, onAccent: Int) {
        // Rows whose layout has no switch are left untouched.
        val track = row.findViewById<FrameLayout?>(R.id.niceplayerSettingsTvSwitch) ?: return
        track.visibility = if (on == null) View.GONE else View.VISIBLE
        if (on == null) return
        val knob = track.findViewById<View>(R.id.niceplayerSettingsTvSwitchKnob)
        val knobLp = knob.layoutParams as FrameLayout.LayoutParams
        // The knob sits at the end of the track when on and at the start when off.
        knobLp.gravity = (if (on) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
        knob.layoutParams = knobLp
        val off = row.context.getColor(R.color.anyplayer2_reminder_outline)
        val fill = if (focused) {
            // When focused, the track blends the accent toward the on-accent colour, by 50% when
            // on and 20% when off. When unfocused, it is the plain accent when on and the outline
            // colour when off.
            ColorUtils.blendARGB(accent, onAccent, if (on) 0.5f else 0.2f)
        } else if (on) accent else off
        track.background = AnyPlayer2Focus.fill(row.context, 15f, fill)
        knob.background = AnyPlayer2Focus.fill(
            row.context,
            6f,
            if (!focused && !on) row.context.getColor(R.color.niceplayer_settings_tv_muted) else onAccent
        )
    }
}
