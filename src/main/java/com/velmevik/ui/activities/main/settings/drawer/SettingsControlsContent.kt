/*
 * Wraps a SettingsControlsView so that it can serve as custom content in the settings catalog. The
 * view is handed out as the content, takes the first focus on its next control and is disposed
 * when the content is destroyed.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context
import android.view.View
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.theme.AnyPlayer2Theme

class SettingsControlsContent(internal val course: SettingsControlsView) :
    SettingsCatalog.CustomContent {

    /**
     * Fills in the view's text lookup, colours and typeface from the app theme and resources, and
     * runs the given back Runnable from inside a lambda.
     */
    constructor(context: Context, touch: Boolean, back: Runnable) : this(
        SettingsControlsView(
            context,
            touch,
            { id: Int -> IPTVApplication.getStringUI(id) },
            AnyPlayer2Theme.accent(),
            Utils.getColor(R.color.anyplayer2_text_primary),
            Utils.getColor(R.color.anyplayer2_text_secondary),
            Utils.getColor(R.color.anyplayer2_live_plate),
            AnyPlayer2Theme.onAccent(),
            AnyPlayer2Theme.typeface(context),
            { back.run() },
            true
        )
    )

    override fun view(): View = course

    override fun fillViewport(): Boolean = true

    override fun requestInitialFocus() {
        // Focus goes to the view's next control, not to the view itself.
        course.next.requestFocus()
    }

    override fun destroy() {
        course.dispose()
    }
}
