/*
 * Shows the live state of playlist maintenance in the settings drawer and lets the user leave it.
 * Construction registers with the coordinator and draws its current snapshot at once. Later
 * changes are posted to the view's message queue and dropped once the view is destroyed. Each
 * render turns a snapshot into a card model and compares it with the last one drawn: if the layout
 * would be the same, the existing panel is updated in place; otherwise the body is emptied and a
 * new panel is built. The close row below it only calls the drawer's back action.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.managers.PlaylistMaintenanceCoordinator
import com.velmevik.ui.controls.AnyPlayer2Accessibility
import com.velmevik.ui.controls.AnyPlayer2ProgressBlock
import com.velmevik.ui.theme.AnyPlayer2Caps
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * The playlist update surface rendered into the settings drawer: a single
 * ``AnyPlayer2ProgressBlock`` panel whose title is the active operation and
 * whose body is percent + bar, driven by ``PlaylistMaintenanceCoordinator``
 * snapshots, followed by a close row.
 *
 * The coordinator outlives this view: destroying it only stops listening.
 */
class SettingsPlaylistUpdateView(
        private val context: Context,
        private val coordinator: PlaylistMaintenanceCoordinator,
        private val drawerBack: Runnable
) : SettingsCatalog.CustomContent, PlaylistMaintenanceCoordinator.Listener {

    /**
     * Clipping is off so children, such as the close row scaled up on focus, can draw past their
     * bounds.
     */
    private val root: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dimen(R.dimen.anyplayer2_set_row_inset), 0,
                dimen(R.dimen.anyplayer2_set_row_inset),
                dimen(R.dimen.anyplayer2_upd_footer_bottom))
        clipChildren = false
        clipToPadding = false
    }

    /**
     * Holds only the progress panel; it gets weight 1 in init so it takes the height left above
     * the close row.
     */
    private val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        clipToPadding = false
    }

    /**
     * The panel now in body; set by every render and cleared by destroy.
     */
    private var card: LinearLayout? = null
    /**
     * Last model drawn, used only to decide whether the next one can be applied in place.
     */
    private var shown: PlaylistUpdateCard.Model? = null
    private var closeRow: View? = null
    /**
     * Checked by every posted callback, because runnables queued before destroy can still run
     * afterwards.
     */
    private var destroyed = false

    /**
     * The listener is added before the snapshot is read, so a change that happens right after the
     * read still comes through onChanged.
     */
    init {
        root.addView(body, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        addCloseRow()
        coordinator.addListener(this)
        render(coordinator.snapshot())
    }

    override fun view(): View = root

    override fun fillViewport(): Boolean = true

    override fun requestInitialFocus() {
        // Posted so focus is requested once the row is laid out; skipped if the view was destroyed
        // in the meantime.
        root.post { if (!destroyed) closeRow?.requestFocus() }
    }

    override fun refresh() {
        if (!destroyed) render(coordinator.snapshot())
    }

    /**
     * Safe to call twice. Removing the listener is what lets the longer-lived coordinator drop its
     * reference to this view.
     */
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        coordinator.removeListener(this)
        AnyPlayer2Accessibility.removeAllViewsSafely(body)
        card = null
        shown = null
    }

    override fun onChanged(snapshot: PlaylistMaintenanceCoordinator.Snapshot) {
        // Rendering is deferred to the view's queue rather than done in the callback itself.
        root.post { if (!destroyed) render(snapshot) }
    }

    /**
     * For example, going from 40% to 55% with the same line, done flag and bar counts as the same
     * shape and is updated in place. Going from no percent to 10% forces a rebuild.
     */
    private fun render(snapshot: PlaylistMaintenanceCoordinator.Snapshot) {
        val model = PlaylistUpdateCard.of(snapshot.stage, snapshot.progress)
        val progress = AnyPlayer2ProgressBlock.Model(
                title = title(model.line),
                detail = if (model.playlistDone) {
                    text(R.string.anyplayer2_settings_update_card_playlist_done)
                } else null,
                percent = model.percent,
                bar = model.bar)
        val previous = shown
        // Only whether a percent is present is compared, not its value; value changes are left to
        // the in-place update.
        val sameShape = previous != null
                && previous.line == model.line
                && previous.playlistDone == model.playlistDone
                && (previous.percent == null) == (model.percent == null)
                && previous.bar == model.bar
        val existing = card
        // A false result from update also falls through to a full rebuild.
        if (sameShape && existing != null
                && AnyPlayer2ProgressBlock.update(existing, progress)) {
            shown = model
            return
        }
        // Shape changed or in-place update failed: rebuild the panel.
        AnyPlayer2Accessibility.removeAllViewsSafely(body)
        val fresh = card()
        AnyPlayer2ProgressBlock.render(fresh, progress,
                AnyPlayer2ProgressBlock.PANEL)
        // Because the in-place path requires the same line and done flag, title and detail cannot
        // change without a rebuild, so this description stays current. Example: "title. detail"
        // once the playlist is done, the title alone before that.
        fresh.contentDescription = listOfNotNull(progress.title, progress.detail)
                .joinToString(". ")
        body.addView(fresh, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimen(R.dimen.anyplayer2_upd_card_h_download)))
        card = fresh
        shown = model
        // Runs only after a rebuild, never after an in-place update.
        AnyPlayer2Caps.apply(root)
    }

    private fun title(line: PlaylistUpdateCard.Line): String {
        // This when is exhaustive, so every new Line value needs a title here.
        val resource = when (line) {
            PlaylistUpdateCard.Line.CHANNELS ->
                R.string.anyplayer2_settings_update_running_channels
            PlaylistUpdateCard.Line.CACHE ->
                R.string.anyplayer2_settings_update_running_cache
            PlaylistUpdateCard.Line.GUIDE_DOWNLOAD ->
                R.string.anyplayer2_settings_update_card_guide_download
            PlaylistUpdateCard.Line.GUIDE_PREPARE ->
                R.string.anyplayer2_settings_update_card_guide_prepare
            PlaylistUpdateCard.Line.DONE -> R.string.anyplayer2_settings_update_done
            PlaylistUpdateCard.Line.WARNING -> R.string.anyplayer2_settings_update_warning
            PlaylistUpdateCard.Line.ERROR -> R.string.anyplayer2_settings_update_error
        }
        return text(resource)
    }

    // Close row built from the stacked drawer-row layout, with value and
    // chevron hidden.
    private fun addCloseRow() {
        // Inflated against root only to get matching layout params; it is attached further down.
        val row = LayoutInflater.from(context).inflate(
                R.layout.item_settings_drawer_row_stacked, root, false)
        val label = row.findViewById<TextView>(R.id.labelTv_SettingsDrawerRow)
        label.text = text(R.string.close)
        label.typeface = AnyPlayer2Theme.typeface(context)
        row.findViewById<TextView>(R.id.valueTv_SettingsDrawerRow).visibility =
                View.GONE
        row.findViewById<TextView>(R.id.chevronTv_SettingsDrawerRow).visibility =
                View.GONE
        // A real id is needed so the nextFocus fields below can point the row at itself.
        row.id = View.generateViewId()
        row.isFocusable = true
        row.isFocusableInTouchMode = true
        row.isClickable = true
        row.minimumHeight = dimen(R.dimen.anyplayer2_set_row_h_single)
        row.contentDescription = label.text
        row.setOnFocusChangeListener { view, hasFocus -> paintFocus(view, hasFocus) }
        row.setOnClickListener { drawerBack.run() }
        // Hovering moves focus to the row; returning false leaves the hover event unconsumed.
        row.setOnHoverListener { view, _ ->
            if (!view.isFocused) view.requestFocus()
            false
        }
        // Terminal row - every direction self-loops.
        row.nextFocusUpId = row.id
        row.nextFocusDownId = row.id
        row.nextFocusLeftId = row.id
        row.nextFocusRightId = row.id
        // Paints the unfocused look before the row is first shown.
        paintFocus(row, false)
        root.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        closeRow = row
    }

    // Focused: accent fill, on-accent label and a slight scale; otherwise a
    // transparent fill with the primary text color.
    private fun paintFocus(view: View, focused: Boolean) {
        view.background = AnyPlayer2Focus.fill(context,
                dp(R.dimen.anyplayer2_set_row_radius),
                if (focused) AnyPlayer2Theme.accent() else Color.TRANSPARENT)
        val label = view.findViewById<TextView>(R.id.labelTv_SettingsDrawerRow)
        label?.setTextColor(if (focused) AnyPlayer2Theme.onAccent()
        else Utils.getColor(R.color.anyplayer2_text_primary))
        // Grows the row to 1.02 of its size while focused.
        AnyPlayer2Motion.focusScale(view, focused, 1.02f)
    }

    /**
     * A new panel is created on every rebuild; the old one has already been removed from body.
     */
    private fun card(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dimen(R.dimen.anyplayer2_upd_card_pad_h),
                dimen(R.dimen.anyplayer2_upd_card_pad_v),
                dimen(R.dimen.anyplayer2_upd_card_pad_h),
                dimen(R.dimen.anyplayer2_upd_card_pad_v))
        background = AnyPlayer2Focus.fill(context,
                dp(R.dimen.anyplayer2_upd_card_radius),
                Utils.getColor(R.color.anyplayer2_surface_2))
        // Marks the panel as important for accessibility, so it carries the description set in
        // render.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    private fun dimen(resource: Int): Int = context.resources
            .getDimensionPixelSize(resource)

    /**
     * Converts the pixel size back to dp by dividing by density, because the fill takes a float
     * radius. Example: 24 px at density 2.0 gives 12f.
     */
    private fun dp(resource: Int): Float =
            dimen(resource) / context.resources.displayMetrics.density

    private fun text(resource: Int): String =
            IPTVApplication.getLanguageResources().getString(resource)
}
