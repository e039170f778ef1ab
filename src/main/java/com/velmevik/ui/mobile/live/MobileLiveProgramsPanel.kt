/*
 * Drives the program guide for one live channel. open() resets the per-channel state, fills the
 * header and day rail, and starts a background load. The load's result is applied on the UI thread
 * only if it still matches the latest request and channel. Loaded programs feed both the day rail
 * and a list of inflated rows. Tapping a row toggles a reminder, plays an archived program or
 * switches to the live channel, while the info button or a recognised swipe opens details. Scroll
 * requests wait until the scroll view has a nonzero height.
 */
package com.velmevik.ui.mobile.live

import android.app.Activity
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.dto.TVProgramItem
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.managers.EPGDatabaseManager
import com.velmevik.main.reminders.ReminderTogglePolicy
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.activities.main.playlist.adapters.EpgDayRail
import com.velmevik.ui.activities.main.playlist.adapters.ProgramRowPolicy
import com.velmevik.ui.activities.main.playlist.channels.LiveReminders
import com.velmevik.ui.activities.main.playlist.channels.LiveSayNotice
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Full-height EPG panel over the live player with a day rail and program rows.
 */
class MobileLiveProgramsPanel(
    private val act: Activity,
    private val root: View,
    private val onWatchChannel: (ChannelItem) -> Unit,
    private val onPlayArchive: (ChannelItem, TVProgramItem) -> Unit,
    private val onDetails: (TVProgramItem) -> Unit,
    private val onDismiss: () -> Unit
) {

    private val panel = root.findViewById<View>(R.id.programsCl_MobileLiveFrag)
    private val scrimV = root.findViewById<View>(R.id.programsScrimV_MobileLiveFrag)
    private val backButton = root.findViewById<ImageButton>(R.id.programsBackIb_MobileLiveFrag)
    private val channelTv = root.findViewById<TextView>(R.id.programsChannelTv_MobileLiveFrag)
    private val archiveTv = root.findViewById<TextView>(R.id.programsArchiveTv_MobileLiveFrag)
    private val scrollSv = root.findViewById<NestedScrollView>(R.id.programsSv_MobileLiveFrag)
    private val daysRv = root.findViewById<RecyclerView>(R.id.daysRv_MobileLiveFrag)
    private val rowsLl = root.findViewById<LinearLayout>(R.id.programsLl_MobileLiveFrag)
    private val sayCl = root.findViewById<View>(R.id.sayCl_MobileLiveSay)
    private val sayTitleTv = root.findViewById<TextView>(R.id.sayTitleTv_MobileLiveSay)
    private val sayHintTv = root.findViewById<TextView>(R.id.sayHintTv_MobileLiveSay)
    private val watchTv = root.findViewById<TextView>(R.id.programsWatchTv_MobileLiveFrag)
    /**
     * Picking a day in the rail jumps the program list to that day's first row.
     */
    private val daysAdapter = MobileDaysAdapter(act) { day -> scrollToDay(day) }
    private val programRow = MobileProgramRow()

    private var channel: ChannelItem? = null
    private var programs: List<TVProgramItem> = emptyList()
    /**
     * Snapshot of reminder keys taken at one moment; rows and the notice read this set instead of
     * querying reminders each time, so it must be refreshed (open, refreshReminders, after a
     * toggle) before changes show up.
     */
    private var reminderKeys: Set<String> = emptySet()
    /**
     * The program the user last tapped. The notice uses it to decide whether to show the reminder
     * text. It is cleared on open so a tap on the previous channel cannot leak into the new one.
     */
    private var lastTouched: TVProgramItem? = null
    /**
     * Raised on each load, and a background result carrying an older value is dropped. Example:
     * open(A) takes token 1, reload() takes 2, and a late token-1 result is ignored.
     */
    private var generation = 0

    init {
        panel.setBackgroundColor(ContextCompat.getColor(root.context, R.color.niceplayer_live_guide_surface))
        scrimV.visibility = View.GONE
        backButton.contentDescription = IPTVApplication.getStringUI(R.string.anyplayer2_live_programs_back)
        backButton.setImageDrawable(
            ContextCompat.getDrawable(root.context, R.drawable.ic_niceplayer_live_left)?.mutate()?.also { drawable ->
                DrawableCompat.setTint(
                    drawable,
                    ContextCompat.getColor(root.context, R.color.anyplayer2_text_primary)
                )
            }
        )
        backButton.setOnClickListener { onDismiss() }
        // The empty listener consumes clicks on the panel so they do not fall through to the
        // player views beneath it.
        panel.setOnClickListener { }

        daysRv.layoutManager = LinearLayoutManager(act, RecyclerView.VERTICAL, false)
        daysRv.adapter = daysAdapter
        // With no item animator, rail rebinds take effect immediately without change animations.
        daysRv.itemAnimator = null
        watchTv.setOnClickListener { channel?.let { onWatchChannel(it) } }
        // Row minimum heights depend on the root size, so they are recomputed only when the root's
        // width or height changes, not on every layout pass.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                updateProgramRowHeights()
            }
        }
    }

    /** Embeds the panel in a tablet column: hides scrim and back button and fills the column width. */
    fun embedInTabletColumn() {
        scrimV.visibility = View.GONE
        backButton.visibility = View.GONE
        panel.layoutParams?.let { params ->
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            panel.layoutParams = params
        }
    }

    /**
     * Clears the previous rows and program list before the async load starts, so the old channel's
     * rows never appear under the new title. The notice is rendered against the empty list here
     * and again once the rows arrive.
     */
    fun open(target: ChannelItem) {
        backButton.contentDescription = IPTVApplication.getStringUI(R.string.anyplayer2_live_programs_back)
        channelTv.setTypeface(AnyPlayer2Theme.typeface(root.context), Typeface.BOLD)
        archiveTv.setTypeface(AnyPlayer2Theme.typeface(root.context), Typeface.BOLD)

        channel = target
        lastTouched = null
        programs = emptyList()
        reminderKeys = LiveReminders.keys(AnyPlayer2Time.nowMs())
        channelTv.text = target.title
        renderArchiveDepth(target)
        daysAdapter.setChannel(target)
        daysRv.visibility = View.VISIBLE
        daysRv.scrollToPosition(daysAdapter.currentPosition())
        rowsLl.removeAllViews()
        renderSay()
        scrollSv.scrollTo(0, 0)
        loadPrograms(target)
    }

    /**
     * Reloads the current channel's programs; does nothing if open() has never been called.
     */
    fun reload() {
        channel?.let(::loadPrograms)
    }

    private fun renderArchiveDepth(target: ChannelItem) {
        // Depth is zero whenever tvgRec is 0, whatever catchupDays says, and a negative
        // catchupDays clamps to 0. Example: tvgRec 1 with catchupDays 7 shows seven days, while
        // tvgRec 0 with catchupDays 7 hides the label.
        val archiveDays = if (target.tvgRec == 0) 0 else target.catchupDays.coerceAtLeast(0)
        if (archiveDays <= 0) {
            archiveTv.visibility = View.GONE
            return
        }
        archiveTv.visibility = View.VISIBLE
        archiveTv.text = Utils.getString(
            IPTVApplication.getStringUI(R.string.anyplayer2_mobile_live_archive_depth),
            IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_days, archiveDays)
        )
    }

    private fun loadPrograms(target: ChannelItem) {
        // Opens the EPG database on the calling thread before the worker thread reads programs.
        EPGDatabaseManager.shared(null).openDB()
        val token = ++generation
        Thread {
            val list = ChannelsManager.shared().getTVPrograms(target, -1)
            act.runOnUiThread {
                // Drops the result if a newer load has started since, or if the panel now shows a
                // channel with a different id.
                if (token != generation || channel?.id != target.id) return@runOnUiThread
                programs = list
                daysAdapter.applyPrograms(list)
                renderRows()
                scrollToNow()
            }
        }.start()
    }

    /**
     * Inflates a fresh row for every program in list order, so row index equals program index.
     * refreshReminders and scrollToRow both rely on that.
     */
    private fun renderRows() {
        val inflater = LayoutInflater.from(act)
        rowsLl.removeAllViews()
        for (program in programs) {
            val row = inflater.inflate(R.layout.item_mobile_live_guide_program, rowsLl, false)
            bindRow(row, program)
            row.setOnClickListener { onProgramTap(program) }
            row.findViewById<ImageButton>(R.id.programInfoIb_MobileLiveGuideRow).apply {
                contentDescription =
                    IPTVApplication.getStringUI(R.string.anyplayer2_live_program_details_action, program.title)
                setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_niceplayer_live_info)
                        ?.mutate()
                        ?.also { drawable ->
                            DrawableCompat.setTint(
                                drawable,
                                ContextCompat.getColor(context, R.color.anyplayer2_text_secondary)
                            )
                        }
                )
                setOnClickListener { onDetails(program) }
            }
            bindDetailsSwipe(row, program)
            rowsLl.addView(row)
        }
        // Rows inflated after the last root size change still need the current minimum height.
        updateProgramRowHeights()
        renderSay()
    }

    private fun updateProgramRowHeights() {
        val density = root.resources.displayMetrics.density
        val screenWidthDp = root.width / density
        val screenHeightDp = root.height / density
        // Widths up to 640dp get 76dp. Wider screens with a height up to 460dp get 60dp, and the
        // rest get 68dp. Example: a 900x400dp root gets 60dp, which is 120px at density 2.
        val minHeightDp = when {
            screenWidthDp <= 640f -> 76
            screenHeightDp <= 460f -> 60
            else -> 68
        }
        val minHeightPx = (minHeightDp * density).toInt()
        for (index in 0 until rowsLl.childCount) {
            val row = rowsLl.getChildAt(index).findViewById<ConstraintLayout>(R.id.rowCl_MobileProgramRow)
            // The write is skipped when the row already has this height.
            if (row.minHeight != minHeightPx) {
                row.minHeight = minHeightPx
            }
        }
    }

    private fun bindDetailsSwipe(row: View, program: TVProgramItem) {
        val density = act.resources.displayMetrics.density
        var downX = 0f
        var downY = 0f
        // Returns false on down so the row's normal press and click handling still runs. On up,
        // the start x and both deltas are converted to dp and passed to the gesture policy. Only
        // an OPEN_PROGRAMS result consumes the event and opens details.
        row.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    false
                }
                MotionEvent.ACTION_UP -> {
                    val gesture = MobileLiveGesturePolicy.resolve(
                        downX / density,
                        (event.x - downX) / density,
                        (event.y - downY) / density
                    )
                    if (gesture == MobileLiveGesturePolicy.Action.OPEN_PROGRAMS) {
                        // Cancels the queued click and clears the pressed state, so the swipe does
                        // not also count as a tap that toggles a reminder or starts playback.
                        view.cancelPendingInputEvents()
                        view.isPressed = false
                        onDetails(program)
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
    }

    /**
     * Takes a new reminder snapshot and rebinds the existing rows in place by index, without
     * re-inflating them. This depends on the rows still matching the programs list order.
     */
    fun refreshReminders() {
        reminderKeys = LiveReminders.keys(AnyPlayer2Time.nowMs())
        programs.forEachIndexed { index, program ->
            rowsLl.getChildAt(index)?.let { bindRow(it, program) }
        }
    }

    private fun bindRow(row: View, program: TVProgramItem) {
        programRow.bind(
            row,
            program,
            archiveExists = channel?.tvgRec != 0,
            hasReminder = LiveReminders.has(reminderKeys, program)
        )
        val titleTv = row.findViewById<TextView>(R.id.titleTv_MobileProgramRow)
        val timeTv = row.findViewById<TextView>(R.id.timeTv_MobileProgramRow)
        titleTv.typeface = AnyPlayer2Theme.typeface(act)
        timeTv.typeface = AnyPlayer2Theme.typeface(act)
        val lp = titleTv.layoutParams as ConstraintLayout.LayoutParams
        lp.marginEnd -= (8 * row.resources.displayMetrics.density).toInt()
        titleTv.layoutParams = lp
    }

    /**
     * A tap first goes to the reminder toggle. If the toggle did anything, the rows are rebuilt
     * and the notice is scrolled into view, and nothing plays.
     */
    private fun onProgramTap(program: TVProgramItem) {
        lastTouched = program
        val now = AnyPlayer2Time.nowMs()
        val future = LiveReminders.toggle(act, program, LiveReminders.has(reminderKeys, program), now)
        if (future != ReminderTogglePolicy.Action.NONE) {
            reminderKeys = LiveReminders.keys(now)
            renderRows()
            scrollSayIntoView()
            return
        }

        // Playback is considered only when the toggle returned NONE.
        val target = channel ?: return
        // A program that has not started yet has nothing to play, so the tap ends here.
        if (program.start > now) return
        val rowState = ProgramRowPolicy.resolve(
            program.start,
            program.stop,
            now,
            hasArchive = target.tvgRec != 0
        ).state
        // Only a past program on a channel with tvgRec other than 0 plays from the archive. A
        // current program, or any program without archive, switches to the live channel.
        if (rowState == ProgramRowPolicy.State.PAST && target.tvgRec != 0) {
            onPlayArchive(target, program)
        } else {
            onWatchChannel(target)
        }
    }

    private fun renderSay() {
        // The notice kind depends on whether a channel is set, whether any rows exist, the archive
        // flag, and whether the last tapped program has a reminder.
        val kind = LiveSayNotice.resolve(
            hasChannel = channel != null,
            programsShown = rowsLl.childCount > 0,
            tvgRec = channel?.tvgRec ?: 0,
            selectedHasReminder = LiveReminders.has(reminderKeys, lastTouched)
        )
        sayCl.visibility = if (kind == LiveSayNotice.Kind.NONE) View.GONE else View.VISIBLE
        // The watch button's top margin uses the panel gap when no notice is shown, and the
        // after-notice spacing otherwise.
        val watchParams = watchTv.layoutParams as ViewGroup.MarginLayoutParams
        watchParams.topMargin = act.resources.getDimensionPixelSize(
            if (kind == LiveSayNotice.Kind.NONE) {
                R.dimen.anyplayer2_mobile_live_panel_gap
            } else {
                R.dimen.anyplayer2_mobile_live_button_after_say
            }
        )
        watchTv.layoutParams = watchParams
        if (kind == LiveSayNotice.Kind.NONE) return
        val reminder = kind == LiveSayNotice.Kind.REMINDER
        sayTitleTv.setText(
            if (reminder) R.string.anyplayer2_live_reminder_say_title else R.string.anyplayer2_live_no_archive_title
        )
        sayHintTv.setText(
            if (reminder) R.string.anyplayer2_mobile_live_reminder_off_hint else R.string.anyplayer2_live_no_archive_hint
        )
    }

    private fun scrollToDay(day: EpgDayRail.Day) {
        // Days without programs, or with a negative firstPos, leave the list where it is.
        if (day.hasProgram && day.firstPos >= 0) {
            scrollToRow(day.firstPos, pinTopEdge = true)
        }
    }

    private fun scrollToNow() {
        val now = AnyPlayer2Time.nowMs()
        // Picks the first program that has not ended yet, which is the one currently airing or the
        // next one. If every program has ended, neither the rail nor the list moves.
        val index = programs.indexOfFirst { it.stop > now }
        if (index < 0) return
        daysAdapter.syncToProgram(index)
        daysRv.scrollToPosition(daysAdapter.currentPosition())
        // For index 0 the list keeps its current scroll position.
        if (index > 0) scrollToRow(index)
    }

    /**
     * With pinTopEdge, the row's top is aligned under the top padding. Otherwise the view scrolls
     * only if the row is partly hidden, and only far enough to show it. Example: padding 0, height
     * 1000, scrollY 0 and a row spanning 1200..1300 give a target of 300.
     */
    private fun scrollToRow(index: Int, pinTopEdge: Boolean = false) {
        whenMeasured {
            val child = rowsLl.getChildAt(index) ?: return@whenMeasured
            // Child positions are relative to rowsLl, so the container's own offset inside the
            // scroll content is added.
            val childTop = rowsLl.top + child.top
            val childBottom = rowsLl.top + child.bottom
            val target = when {
                pinTopEdge -> childTop - scrollSv.paddingTop
                childTop < scrollSv.scrollY + scrollSv.paddingTop -> childTop - scrollSv.paddingTop
                childBottom > scrollSv.scrollY + scrollSv.height - scrollSv.paddingBottom ->
                    childBottom - scrollSv.height + scrollSv.paddingBottom
                else -> return@whenMeasured
            }
            // The target is clamped at 0 so a row near the top never asks for a negative scroll.
            scrollSv.smoothScrollTo(0, maxOf(0, target))
        }
    }

    /**
     * Posts the action if the scroll view is already measured. Otherwise it waits for the first
     * layout with a nonzero height, then removes the listener so the action runs once.
     */
    private fun whenMeasured(action: () -> Unit) {
        if (scrollSv.height > 0) {
            scrollSv.post(action)
        } else {
            scrollSv.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    if (v.height <= 0) return
                    v.removeOnLayoutChangeListener(this)
                    v.post(action)
                }
            })
        }
    }

    private fun scrollSayIntoView() {
        if (sayCl.visibility != View.VISIBLE) return
        whenMeasured {
            // The target bottom includes the watch button and the gap below the notice, so the
            // button stays visible together with the notice.
            val bottom = sayCl.bottom + watchTv.height +
                act.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_panel_gap)
            // Scrolls only when that bottom lies below the visible area, and then by the smallest
            // amount that brings it into view.
            if (bottom > scrollSv.scrollY + scrollSv.height) {
                scrollSv.smoothScrollTo(0, maxOf(0, bottom - scrollSv.height))
            }
        }
    }
}
