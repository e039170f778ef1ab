/*
 * Renders an app-update settings screen for mobile from a controller snapshot, and sends taps on
 * the switch row and the action button back to that controller. Construction inflates the layout,
 * wires the notify row and then attaches as a listener. Every repaint goes through render, which
 * reduces the snapshot to one State and hands it to the section painters. Refreshes and callbacks
 * are ignored once destroy has run. The progress fill is sized from the panel width, so
 * setPanelWidthDp needs a nonzero width before that bar can show a fill.
 */
package com.velmevik.ui.mobile.settings

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.activities.main.settings.drawer.SettingsCatalog
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateController
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateScreen
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateScreen.Action
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateScreen.State
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2Theme
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The update screen's custom content.
 *
 * It renders `SettingsUpdateController`'s snapshot through the `SettingsUpdateScreen`
 * projection: the status card, the notify-at-start switch (a track with a knob that
 * slides, drawn here by hand), the download progress bar, a bottom note and a single
 * action button.
 */
@SuppressLint("ViewConstructor", "SetTextI18n")
class MobileUpdateView(
    private val context: Context,
    private val controller: SettingsUpdateController,
) : SettingsCatalog.CustomContent, SettingsUpdateController.Listener {

    /**
     * Set by destroy and checked by refresh and onUpdateChanged, so a view that has left the
     * controller is never repainted by a late call.
     */
    private var destroyed = false

    /** The width of the panel this view is in; `0` until it is set. */
    private var panelWidthDp = 0

    /**
     * Inflated without a parent, so the layout root gets no layout params from a container; init
     * assigns MATCH_PARENT params for both axes instead.
     */
    private val root: View = LayoutInflater.from(context)
        .inflate(R.layout.view_mobile_update, null, false)

    private val titleTv: TextView = root.findViewById(R.id.titleTv_MobileUpdate)
    private val metaTv: TextView = root.findViewById(R.id.metaTv_MobileUpdate)
    private val extraTv: TextView = root.findViewById(R.id.extraTv_MobileUpdate)
    private val notesTv: TextView = root.findViewById(R.id.notesTv_MobileUpdate)

    private val notifyLl: View = root.findViewById(R.id.notifyLl_MobileUpdate)
    private val notifyTv: TextView = root.findViewById(R.id.notifyTv_MobileUpdate)
    private val notifySubTv: TextView = root.findViewById(R.id.notifySubTv_MobileUpdate)
    private val switchFl: FrameLayout = root.findViewById(R.id.switchFl_MobileUpdate)
    private val knobV: View = root.findViewById(R.id.knobV_MobileUpdate)

    private val progressLl: View = root.findViewById(R.id.progressLl_MobileUpdate)
    private val progressTv: TextView = root.findViewById(R.id.progressTv_MobileUpdate)
    private val sizeTv: TextView = root.findViewById(R.id.sizeTv_MobileUpdate)
    private val barFl: FrameLayout = root.findViewById(R.id.barFl_MobileUpdate)
    private val fillV: View = root.findViewById(R.id.fillV_MobileUpdate)

    private val noteTv: TextView = root.findViewById(R.id.noteTv_MobileUpdate)
    private val actionTv: TextView = root.findViewById(R.id.actionTv_MobileUpdate)

    init {
        root.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // The new value is the inverse of what the controller holds right now, read from a fresh
        // snapshot rather than a cached field; the switch repaints only when the controller
        // reports the change back through onUpdateChanged.
        notifyLl.setOnClickListener {
            controller.setNotifyAtStart(!controller.snapshot().notifyAtStart)
        }
        // Attaching comes after every view field is bound, so a callback made during attach finds
        // all views ready.
        controller.attach(this)
    }

    /** The root the panel host slots in. */
    override fun view(): View = root

    /**
     * Shapes the view for the width its panel has and repaints. Does nothing if the
     * width is unchanged.
     */
    fun setPanelWidthDp(panelWidthDp: Int) {
        // The field starts at 0, so a first call with 0 also returns here and leaves the view
        // unshaped until a nonzero width arrives.
        if (this.panelWidthDp == panelWidthDp) return
        this.panelWidthDp = panelWidthDp
        // Single lines and the bar are shaped as side content, while the full rows (notify,
        // progress, action) are shaped as rows.
        listOf(titleTv, metaTv, extraTv, notesTv, barFl, noteTv).forEach {
            TabletSettingsPanel.applySide(it, panelWidthDp)
        }
        listOf(notifyLl, progressLl, actionTv).forEach { TabletSettingsPanel.applyRow(it, panelWidthDp) }
        refresh()
    }

    /** The body fills the viewport. */
    override fun fillViewport() = true

    /** No row of this body takes the initial focus. */
    override fun requestInitialFocus() {}

    /** Repaints from the current snapshot. */
    override fun refresh() {
        if (!destroyed) render(controller.snapshot())
    }

    /** Detaches from the controller, once. */
    override fun destroy() {
        // Repeat calls return here, so detach runs at most once.
        if (destroyed) return
        destroyed = true
        controller.detach(this)
    }

    /** A state fact changed — repaint. */
    override fun onUpdateChanged(snapshot: SettingsUpdateController.Snapshot) {
        if (!destroyed) render(snapshot)
    }

    /**
     * A pause changes nothing shown, so it does not repaint.
     */
    override fun onUpdatePaused() = Unit

    private fun render(snapshot: SettingsUpdateController.Snapshot) {
        // Null when no newer release is found; besides choosing the State it supplies the version,
        // the notes and the identity for the card and the button.
        val newer = SettingsUpdateScreen.newerRelease(snapshot)
        // The load state, whether a newer release exists, and the install phase and error select
        // one State, which every section below paints from.
        val state = SettingsUpdateScreen.of(
            snapshot.loadState, newer != null,
            snapshot.installState.phase, snapshot.installState.error,
        )
        renderStatus(state, snapshot, newer)
        renderNotify(state, snapshot.notifyAtStart)
        renderProgress(state, snapshot)
        renderNote(state)
        renderAction(state, newer)
    }

    /**
     * The card: title, meta line, extra line and notes for the state.
     */
    private fun renderStatus(
        state: State,
        snapshot: SettingsUpdateController.Snapshot,
        newer: SettingsUpdateController.Release?,
    ) {
        // A state not listed here falls to else and keeps whatever text the previous render left
        // on the card; only the title colour is still updated for it.
        when (state) {
            State.CHECKING -> {
                titleTv.text = text(R.string.anyplayer2_update_card_checking)
                metaTv.text = text(R.string.anyplayer2_update_meta_version, Utils.getAppVersionUI())
                hide(extraTv)
                hide(notesTv)
            }

            State.NO_UPDATE -> {
                titleTv.text = text(R.string.anyplayer2_update_card_current)
                metaTv.text = text(
                    R.string.anyplayer2_update_meta_checked,
                    Utils.getAppVersionUI(), checkedStamp(snapshot.checkedAtMs),
                )
                show(extraTv, text(R.string.anyplayer2_update_no_updates))
                hide(notesTv)
            }

            // Downloading keeps the available card; with no newer release the target version falls
            // back to an empty string.
            State.UPDATE_AVAILABLE, State.DOWNLOADING -> {
                titleTv.text = text(R.string.anyplayer2_update_card_available)
                metaTv.text = text(
                    R.string.anyplayer2_update_available,
                    Utils.getAppVersionUI(), newer?.versionString.orEmpty(),
                )
                hide(extraTv)
                // Missing or blank notes hide the line through show.
                show(notesTv, newer?.notes?.takeIf { it.isNotBlank() })
            }

            State.HANDED_TO_ANDROID -> {
                message(R.string.anyplayer2_update_card_android, R.string.anyplayer2_update_card_android_text)
            }

            State.NEEDS_PERMISSION -> {
                message(R.string.anyplayer2_update_card_permission, R.string.anyplayer2_update_card_permission_text)
            }

            State.CHECK_FAILED -> message(
                R.string.anyplayer2_update_card_check_failed,
                R.string.anyplayer2_update_card_check_failed_text,
            )

            State.DOWNLOAD_FAILED -> message(
                R.string.anyplayer2_update_card_failed,
                R.string.anyplayer2_update_card_failed_text,
            )

            else -> Unit
        }
        // Only the two states in ALARMING give the title the failure colour; every other state
        // uses the normal title colour.
        titleTv.setTextColor(
            if (state in ALARMING) color(R.color.anyplayer2_playlist_failed)
            else color(R.color.anyplayer2_reminder_title),
        )
    }

    /** Card and meta, the extras and the notes hidden. */
    private fun message(titleRes: Int, textRes: Int) {
        titleTv.text = text(titleRes)
        metaTv.text = text(textRes)
        hide(extraTv)
        hide(notesTv)
    }

    /** The toggle row — present for every state a choice can be made in. */
    private fun renderNotify(state: State, on: Boolean) {
        // Hidden in every install state and after a failed check; otherwise shown, whatever the
        // load state.
        val shown = state !in SettingsUpdateScreen.INSTALL_STATES &&
            state != State.CHECK_FAILED
        notifyLl.visibility = if (shown) View.VISIBLE else View.GONE
        if (!shown) return

        notifyTv.text = text(R.string.anyplayer2_update_notify_label)
        notifySubTv.text = text(R.string.anyplayer2_update_notify_value)

        // The track takes the accent colour when on and the outline colour when off.
        switchFl.background = AnyPlayer2Focus.fill(context, TRACK_RADIUS_DP,
            if (on) AnyPlayer2Theme.accent() else color(R.color.anyplayer2_reminder_outline))
        (knobV.layoutParams as FrameLayout.LayoutParams).apply {
            // The knob slides by gravity alone: END for on, START for off, with CENTER_VERTICAL
            // keeping it centred in the track's height.
            gravity = (if (on) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
            // Setting the params back on the view makes it request a new layout; changing the
            // gravity field alone would not move the knob.
            knobV.layoutParams = this
        }
        // The knob contrasts with the track: on-accent over the accent when on, the countdown
        // colour over the outline when off.
        knobV.background = AnyPlayer2Focus.fill(context, KNOB_RADIUS_DP,
            if (on) AnyPlayer2Theme.onAccent() else color(R.color.anyplayer2_reminder_countdown))
    }

    /**
     * The downloading block.
     */
    private fun renderProgress(state: State, snapshot: SettingsUpdateController.Snapshot) {
        val shown = state == State.DOWNLOADING
        progressLl.visibility = if (shown) View.VISIBLE else View.GONE
        if (!shown) return

        val install = snapshot.installState
        // The title's version comes from the release whose identity matches selectedIdentity, not
        // from newer; with no match it shows empty.
        val version = SettingsUpdateScreen.releases(snapshot)
            .firstOrNull { it.identity == snapshot.selectedIdentity }?.versionString
        progressTv.text = text(R.string.anyplayer2_update_downloading_title, version.orEmpty())
        // For example, 5,242,880 of 10,485,760 bytes shows 5.0 and 10.0 with the megabyte unit.
        sizeTv.text = text(
            R.string.anyplayer2_update_downloading_size,
            megabytes(install.downloadedBytes), megabytes(install.totalBytes),
        )

        barFl.background = AnyPlayer2Focus.fill(context, BAR_RADIUS_DP,
            color(R.color.anyplayer2_live_channel_program_bar))
        fillV.background = AnyPlayer2Focus.fill(context, BAR_RADIUS_DP, AnyPlayer2Theme.accent())

        // The fill stretches with the percent; a 0% bar draws nothing.
        val track = dp(TabletSettingsPanel.sideWidthDp(panelWidthDp))
        val fill = fillV.layoutParams
        // Multiplying before dividing keeps integer precision: 45 percent of a 600 px track is 45
        // * 600 / 100 = 270 px.
        fill.width = install.downloadPercent() * track / PERCENT_FULL
        fillV.layoutParams = fill
    }

    /** The bottom note, hidden where the plan gives none for the state. */
    private fun renderNote(state: State) {
        // A resource id of 0 from the plan means no note, which hides the line.
        val res = MobileSettingsPlan.updateNoteRes(state)
        show(noteTv, if (res == 0) null else text(res))
    }

    /**
     * The single button: cancel while a download is in flight, install when the state's
     * primary action is INSTALL, otherwise update, which retries the load.
     */
    private fun renderAction(state: State, newer: SettingsUpdateController.Release?) {
        val downloading = state == State.DOWNLOADING
        // INSTALL is only considered outside DOWNLOADING, so a download in flight always shows
        // cancel.
        val install = !downloading && SettingsUpdateScreen.primaryAction(state) == Action.INSTALL
        val verb = when {
            downloading -> text(R.string.anyplayer2_update_cancel_download)
            install -> text(R.string.anyplayer2_update_install)
            else -> text(R.string.anyplayer2_about_action_update)
        }
        actionTv.text = verb

        // Cancel is always allowed, install needs a newer release to hand over, and the update
        // verb follows primaryEnabled for the state.
        val enabled = when {
            downloading -> true
            install -> newer != null
            else -> SettingsUpdateScreen.primaryEnabled(state)
        }
        // The surface is painted the same way in every state; being disabled shows only through
        // DISABLED_ALPHA and the missing click handling.
        actionTv.background = AnyPlayer2ButtonSurface.paint(context, false,
            color(R.color.anyplayer2_button_surface), color(R.color.anyplayer2_button_outline))
        actionTv.alpha = if (enabled) 1f else DISABLED_ALPHA
        actionTv.isClickable = enabled
        // The listener captures downloading, install and newer from this render; a disabled button
        // gets a null listener, so a handler from an earlier render cannot fire.
        actionTv.setOnClickListener(if (enabled) View.OnClickListener {
            when {
                downloading -> controller.cancelDownload()
                // Install is given the identity of the newer release found in this render.
                install -> newer?.let { controller.install(it.identity) }
                else -> controller.retryLoad()
            }
        } else null)
    }

    // The line is visible only when it carries a non-blank value.
    private fun show(view: TextView, value: String?) {
        // A null value becomes empty text; a blank value is set but the line stays hidden.
        view.text = value.orEmpty()
        view.visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private fun hide(view: TextView) {
        view.visibility = View.GONE
    }

    /**
     * The check stamp. Today shows the bare time; an older day keeps its date.
     */
    private fun checkedStamp(checkedAtMs: Long): String {
        val zone = AnyPlayer2Time.zone()
        val locale = AnyPlayer2Locale.current()
        // Times use a 24-hour clock in the app's time zone and locale, not the device defaults.
        val time = SimpleDateFormat("HH:mm", locale).apply { timeZone = zone }
            .format(Date(checkedAtMs))
        // Today is judged in the same zone as the formatted time, so the stamp and the day check
        // agree.
        if (SettingsUpdateScreen.checkedToday(checkedAtMs, AnyPlayer2Time.nowMs(), zone)) {
            return text(R.string.anyplayer2_update_checked_today, time)
        }
        // Only the day and month are added for an older check; the year is left out.
        val date = SimpleDateFormat("dd.MM", locale).apply { timeZone = zone }
            .format(Date(checkedAtMs))
        return text(R.string.anyplayer2_update_checked_on, date, time)
    }

    private fun megabytes(bytes: Long): String =
        String.format(AnyPlayer2Locale.current(), "%.1f %s", bytes / BYTES_IN_MEGABYTE, text(R.string.mb))

    private fun color(res: Int) = Utils.getColor(res)

    private fun dp(value: Int) = Utils.dpToPixels(value)

    private fun text(res: Int, vararg args: Any): String =
        IPTVApplication.getLanguageResources().getString(res, *args)

    private companion object {
        const val TRACK_RADIUS_DP = 11f
        const val KNOB_RADIUS_DP = 8f
        const val BAR_RADIUS_DP = 2f
        const val DISABLED_ALPHA = 0.4f
        const val PERCENT_FULL = 100
        const val BYTES_IN_MEGABYTE = 1024.0 * 1024.0

        // The states whose title gets the failure colour in renderStatus.
        val ALARMING = setOf(State.CHECK_FAILED, State.DOWNLOAD_FAILED)
    }
}
