/*
 * Remembers the last drawn key so a redraw happens only when something changed. accept records a
 * new key and returns true, or returns false for an equal one. forget clears it, so the next
 * accept returns true.
 */
package com.velmevik.ui.activities.main.settings.drawer

class SettingsUpdateRepaint
{
    // Equality comes from Key's data-class equals, which compares the snapshot, the checked-today
    // flag and every Paint field.
    fun accept(key: Key): Boolean = if (key == drawn) false
                                    else
                                    {
                                        drawn = key
                                        true
                                    }

    fun forget() { drawn = null }

    data class Key(val snapshot: SettingsUpdateController.Snapshot,
                   val checkedToday: Boolean,
                   val paint: Paint)

    data class Paint(val scheme: Int,
                     val font: Int,
                     val textScalePercent: Int,
                     val uiScalePercent: Int,
                     val panelTransparencyPercent: Int,
                     val language: String,
                     val motion: Boolean)

    private var drawn: Key? = null
}
