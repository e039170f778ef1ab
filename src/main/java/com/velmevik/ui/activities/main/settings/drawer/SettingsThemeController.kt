/*
 * Forwards Appearance choices to the theme singletons and fans theme changes out to the attached
 * screens. It registers with AnyPlayer2Theme only while at least one screen is attached. Each
 * change runs the invalidator first, then every listener. UI and text scale only raise a pending
 * flag, and applyScale turns that flag into one AnyPlayer2Scale refresh.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.app.Activity
import android.content.Context
import com.velmevik.ui.theme.AnyPlayer2Caps
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Scale
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Applies the Appearance choices. Colours, font and panel show at once; a new UI or text scale
 * is applied to the activity when the drawer closes, so the open drawer does not re-lay out.
 */
internal class SettingsThemeController(private val context: Context) : AnyPlayer2Theme.Listener {

    fun interface Listener {
        fun onThemeChanged()
    }

    private val listeners = LinkedHashSet<Listener>()
    /**
     * A no-op until setInvalidator replaces it.
     */
    private var invalidator = Runnable {}
    /**
     * Raised by uiScale and textScale, and cleared by applyScale.
     */
    private var scalePending = false

    fun setInvalidator(invalidator: Runnable) {
        this.invalidator = invalidator
    }

    fun scheme(scheme: Int) = AnyPlayer2Theme.setScheme(scheme)

    fun uiScale(percent: Int) {
        scalePending = true
        AnyPlayer2Theme.setUiScalePercent(percent)
    }

    fun textScale(percent: Int) {
        scalePending = true
        AnyPlayer2Theme.setTextScalePercent(percent)
    }

    fun panel(percent: Int) = AnyPlayer2Theme.setPanelTransparencyPercent(percent)

    /**
     * Motion and caps call changed themselves rather than waiting for a theme callback.
     */
    fun motion(enabled: Boolean) {
        AnyPlayer2Motion.setEnabled(enabled)
        changed()
    }

    fun font(font: Int) = AnyPlayer2Theme.setFont(font)

    fun caps(enabled: Boolean) {
        AnyPlayer2Caps.setEnabled(enabled)
        (context as? Activity)?.window?.decorView?.let(AnyPlayer2Caps::apply)
        changed()
    }

    /** Theme screens listen while shown. */
    fun attach(listener: Listener) {
        // Registers with the theme on the first listener; the set ignores duplicates and keeps
        // order.
        if (listeners.isEmpty()) AnyPlayer2Theme.addListener(this)
        listeners += listener
    }

    fun detach(listener: Listener) {
        listeners -= listener
        if (listeners.isEmpty()) AnyPlayer2Theme.removeListener(this)
    }

    override fun onAnyPlayer2ThemeChanged() = changed()

    fun onHostResume() {
        if (listeners.isNotEmpty()) changed()
    }

    fun onHostPause() = applyScale()

    fun onDrawerClosed() = applyScale()

    fun destroy() {
        listeners.clear()
        AnyPlayer2Theme.removeListener(this)
    }

    private fun changed() {
        invalidator.run()
        // Iterates over a copy, so a listener that detaches during its callback cannot disturb the
        // loop.
        listeners.toList().forEach { it.onThemeChanged() }
    }

    private fun applyScale() {
        // Another call with no new scale change returns here.
        if (!scalePending) return
        scalePending = false
        (context as? Activity)?.let(AnyPlayer2Scale::refresh)
    }
}
