/*
 * Shows one EPG program in a bottom sheet and turns its timing into a single primary command, plus
 * an optional play-from-start command. `render` fills the text, date/time line, still image and
 * details, then calls `refreshActions`. `refreshActions` runs `MobileLiveProgramActions.resolve`
 * on the program's start and stop, the current time and the archive flag, and drives the state
 * label, buttons, notice, colors and icons from the result. The click handlers resolve again when
 * tapped and compare the result with the action last drawn. `refreshActions` and both handlers do
 * nothing until `render` has stored a program.
 */
package com.velmevik.ui.mobile.live

import android.text.Layout
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.NestedScrollView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.dto.TVProgramItem
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.activities.main.playlist.adapters.ProgramRowPolicy
import com.velmevik.ui.controls.imageview.ImageRView
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2Theme

import java.text.DateFormat
import java.util.Date

/**
 * Program bottom sheet. It owns only EPG presentation; callers pass the
 * channel/player commands they already own.
 */
class MobileLiveProgramSheet(
    private val root: View,
    private val onWatchChannel: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onPlayArchive: () -> Unit = {},
    private val onReminderToggle: () -> Unit = {}
) {
    private val titleTv =
        root.findViewById<TextView>(R.id.sheetTitleTv_MobileLiveFrag)
    private val channelTv =
        root.findViewById<TextView>(R.id.sheetChannelTv_MobileLiveFrag)
    private val bodySv =
        root.findViewById<NestedScrollView>(R.id.sheetBodySv_MobileLiveFrag)
    private val stateTv =
        root.findViewById<TextView>(R.id.sheetStateTv_MobileLiveFrag)
    private val metaTv =
        root.findViewById<TextView>(R.id.sheetMetaTv_MobileLiveFrag)
    private val stillCv =
        root.findViewById<CardView>(R.id.sheetStillCv_MobileLiveFrag)
    private val stillIv =
        root.findViewById<ImageRView>(R.id.sheetStillIv_MobileLiveFrag)
    private val aboutTv =
        root.findViewById<TextView>(R.id.sheetAboutTv_MobileLiveFrag)
    private val textTv =
        root.findViewById<TextView>(R.id.sheetTextTv_MobileLiveFrag)
    private val watchTv =
        root.findViewById<TextView>(R.id.sheetWatchTv_MobileLiveFrag)
    private val startTv =
        root.findViewById<TextView>(R.id.sheetStartTv_MobileLiveFrag)
    private val noticeTv =
        root.findViewById<TextView>(R.id.sheetNoticeTv_MobileLiveFrag)
    private val backTv =
        root.findViewById<TextView>(R.id.sheetBackTv_MobileLiveFrag)
    // Stays null until the first `render`, so taps and `refreshActions` calls made before then are
    // ignored.
    private var currentProgram: TVProgramItem? = null
    // Holds the last flags given to `refreshActions`, so the click handlers resolve with the same
    // archive and reminder state the sheet shows.
    private var archive = false
    private var reminder = false
    // The primary action the watch button shows now, checked at click time to detect a stale
    // button.
    private var displayedAction = MobileLiveProgramActions.Action.NONE

    init {
        // Re-center the action icon whenever a button's layout changes.
        listOf(watchTv, startTv).forEach { button ->
            button.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                button.post { centerActionIcon(button) }
            }
        }
        root.findViewById<View>(R.id.sheetScrimV_MobileLiveFrag).setOnClickListener { onDismiss() }
        // A click listener makes the panel clickable, so taps on it are used up and do not reach
        // views beneath it.
        root.findViewById<View>(R.id.sheetCl_MobileLiveFrag).setOnClickListener {}
        backTv.setOnClickListener { onDismiss() }
        // Re-resolve at click time: a program can move from the future into live playback
        // while the sheet stays open.
        watchTv.setOnClickListener {
            val program = currentProgram ?: return@setOnClickListener
            val action =
                MobileLiveProgramActions.resolve(
                    program.start,
                    program.stop,
                    AnyPlayer2Time.nowMs(),
                    archive
                )
            // If time has moved the program to a new state, the sheet is redrawn instead of firing
            // the old command, and the user must tap again.
            if (action.primary != displayedAction) {
                refreshActions(archive, reminder); return@setOnClickListener
            }
            when (action.primary) {
                MobileLiveProgramActions.Action.LIVE -> onWatchChannel()
                MobileLiveProgramActions.Action.ARCHIVE -> onPlayArchive()
                MobileLiveProgramActions.Action.REMINDER -> onReminderToggle()
                MobileLiveProgramActions.Action.NONE -> Unit
            }
        }
        startTv.setOnClickListener {
            val program = currentProgram ?: return@setOnClickListener
            val action =
                MobileLiveProgramActions.resolve(
                    program.start,
                    program.stop,
                    AnyPlayer2Time.nowMs(),
                    archive
                )
            // Archive playback starts only if the program still allows play-from-start; otherwise
            // the redraw hides this button.
            if (action.fromStart) onPlayArchive() else refreshActions(archive, reminder)
        }
    }

    // Can be called again for another program on the same sheet, so it resets the typeface, fixed
    // labels and scroll position each time.
    fun render(program: TVProgramItem, hasArchive: Boolean = false, hasReminder: Boolean = false) {
        currentProgram = program
        channelTv.text = program.channelName
        titleTv.text = program.title
        val typeface = AnyPlayer2Theme.typeface(root.context)
        listOf(
            channelTv,
            titleTv,
            stateTv,
            metaTv,
            aboutTv,
            textTv,
            watchTv,
            startTv,
            noticeTv,
            backTv
        ).forEach {
            it.typeface = typeface
        }
        aboutTv.setText(IPTVApplication.getStringUI(R.string.anyplayer2_mobile_live_about_program))
        startTv.setText(IPTVApplication.getStringUI(R.string.niceplayer_program_start))
        backTv.setText(IPTVApplication.getStringUI(R.string.niceplayer_program_back))
        bodySv.scrollTo(0, 0)
        // Runs after `currentProgram` is set, because `refreshActions` returns early while it is
        // null.
        refreshActions(hasArchive, hasReminder)
        val locale = AnyPlayer2Locale.current()
        // The date uses the same locale and zone as the time label, so both halves of the line
        // describe the same day.
        val dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale)
        dateFormat.timeZone = AnyPlayer2Time.zone()
        val date = dateFormat.format(Date(program.start))
        val time = ProgramRowPolicy.timeLabel(program.start, program.stop, locale, AnyPlayer2Time.zone())
        // Joins date and time with a middle dot, giving "<date> · <time>".
        metaTv.text = Utils.getString(META_TEMPLATE, date, time)
        stillIv.hideWhenNoImage(stillCv)
        stillIv.fadeInWhenLoaded(FADE_MS)
        stillIv.setUrl(program.imageUrl, 160, 90)
        // The image manager is asked to load only when the program has an image URL.
        if (!Utils.isEmpty(program.imageUrl))
            Project.getProject().imageManager.putImage(stillIv, 160, 90)
        // With no details, the heading and the body are both hidden; the old text is left in the
        // hidden view.
        val hasText = !Utils.isEmpty(program.details)
        aboutTv.visibility = if (hasText) View.VISIBLE else View.GONE
        textTv.visibility = if (hasText) View.VISIBLE else View.GONE
        if (hasText)
            textTv.text = program.details
    }

    // Public so a caller can redraw the buttons when archive or reminder availability changes
    // without rendering again.
    fun refreshActions(hasArchive: Boolean, hasReminder: Boolean) {
        val program = currentProgram ?: return
        archive = hasArchive
        reminder = hasReminder
        val action =
            MobileLiveProgramActions.resolve(
                program.start,
                program.stop,
                AnyPlayer2Time.nowMs(),
                archive
            )
        displayedAction = action.primary
        // The state label is always shown.
        stateTv.visibility = View.VISIBLE
        stateTv.setText(
            IPTVApplication.getStringUI(
                when (action.state) {
                    ProgramRowPolicy.State.LIVE -> R.string.niceplayer_program_state_live
                    ProgramRowPolicy.State.PAST -> R.string.niceplayer_program_state_past
                    ProgramRowPolicy.State.FUTURE -> R.string.niceplayer_program_state_future
                }
            )
        )
        // With no primary action the watch button is removed from the layout completely.
        watchTv.visibility =
            if (action.primary == MobileLiveProgramActions.Action.NONE) View.GONE else View.VISIBLE
        watchTv.setText(
            IPTVApplication.getStringUI(
                when (action.primary) {
                    // LIVE and NONE fall through to the watch label; REMINDER switches between add
                    // and remove by the stored flag.
                    MobileLiveProgramActions.Action.ARCHIVE ->
                        R.string.niceplayer_program_recording
                    MobileLiveProgramActions.Action.REMINDER ->
                        if (reminder) R.string.niceplayer_program_reminder_remove else R.string.niceplayer_program_reminder
                    else -> R.string.niceplayer_program_watch
                }
            )
        )
        startTv.visibility = if (action.fromStart) View.VISIBLE else View.GONE
        // The first match wins: a future program always gets the reminder hint, even with archive;
        // past without archive gets "past unavailable"; live without archive gets "archive
        // unavailable"; 0 means no notice. For example, LIVE with archive false shows the
        // archive-unavailable notice.
        val notice =
            when {
                action.state == ProgramRowPolicy.State.FUTURE ->
                    R.string.niceplayer_program_reminder_hint

                !archive && action.state == ProgramRowPolicy.State.PAST ->
                    R.string.niceplayer_program_past_unavailable

                !archive -> R.string.niceplayer_program_archive_unavailable
                else -> 0
            }
        noticeTv.visibility = if (notice != 0) View.VISIBLE else View.GONE
        if (notice != 0)
            noticeTv.setText(IPTVApplication.getStringUI(notice))
        // The watch button gets accent fill unless it offers to remove a reminder that already
        // exists, which is drawn outlined like the others.
        paintButton(
            watchTv,
            action.primary != MobileLiveProgramActions.Action.REMINDER || !reminder
        )
        paintButton(startTv, false)
        paintButton(backTv, false)
        // Must come after `paintButton`, because `setActionIcon` tints the icon with the button's
        // current text color.
        setActionIcon(
            watchTv,
            if (action.primary == MobileLiveProgramActions.Action.REMINDER) R.drawable.ic_niceplayer_program_bell
            else
                R.drawable.ic_niceplayer_program_play
        )
        setActionIcon(startTv, R.drawable.ic_niceplayer_program_restart)
    }

    // Gives the button a 22dp square icon at the start edge with an 8dp gap. `mutate` keeps the
    // tint on this drawable and away from other users of the same resource.
    private fun setActionIcon(button: TextView, resId: Int) {
        val density = button.resources.displayMetrics.density
        val icon = 22 * density
        val drawable = ContextCompat.getDrawable(button.context, resId)?.mutate()?.apply {
            DrawableCompat.setTint(this, button.currentTextColor)
            setBounds(0, 0, icon.toInt(), icon.toInt())
        }
        button.setCompoundDrawablesRelative(drawable, null, null, null)
        button.compoundDrawablePadding = (8 * density).toInt()
        centerActionIcon(button)
    }

    // Sets equal start and end padding so the icon, gap and label sit together in the middle, with
    // at least 15dp per side. For example, width 300px at density 2 with icon 44, gap 16 and label
    // 120 gives (300−44−16−120)/2 = 60, which beats the 30px minimum. Before layout the width is 0
    // and nothing happens; the layout listener in `init` retries later.
    private fun centerActionIcon(button: TextView) {
        if (button.width == 0)
            return
        val drawable = button.compoundDrawablesRelative[0] ?: return
        val label = Layout.getDesiredWidth(button.text, button.paint)
        val minimumPadding = (15 * button.resources.displayMetrics.density).toInt()
        val horizontalPadding = maxOf(
            minimumPadding,
            ((button.width - drawable.bounds.width() - button.compoundDrawablePadding - label) / 2).toInt()
        )
        // Padding is set only when it differs, because setting it requests a layout, which would
        // fire the layout listener and post this again.
        if (button.paddingStart != horizontalPadding || button.paddingEnd != horizontalPadding)
            button.setPaddingRelative(
                horizontalPadding,
                button.paddingTop,
                horizontalPadding,
                button.paddingBottom
            )
    }

    // Primary buttons use the accent for both fill and border; the others use the surface and
    // outline colors. Text color is switched to match the fill.
    private fun paintButton(button: TextView, primary: Boolean) {
        val context = root.context
        val fillColor =
            if (primary) AnyPlayer2Theme.accent()
            else ContextCompat.getColor(context, R.color.niceplayer_live_action_surface)
        val borderColor =
            if (primary) fillColor
            else ContextCompat.getColor(context, R.color.niceplayer_live_action_outline)
        button.background = AnyPlayer2Focus.fill(context, 10f, fillColor, borderColor, 1f)
        button.setTextColor(
            ContextCompat.getColor(
                context,
                if (primary) R.color.niceplayer_live_action_on_accent else R.color.niceplayer_live_action_text
            )
        )
    }
    private companion object {
        /**
         * Fade duration in milliseconds passed to `fadeInWhenLoaded`.
         */
        const val FADE_MS = 180L
        const val META_TEMPLATE = "%s \u00b7 %s"
    }
}
