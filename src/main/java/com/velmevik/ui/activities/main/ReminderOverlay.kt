/*
 * Puts reminders delivered through ReminderBus on screen as a plate that hides itself, a countdown
 * card on a TV, or a dialog on a phone. ReminderFirePolicy picks the outcome, and the device's
 * uiMode decides between the TV card and the dialog. All timed work shares one main-looper
 * handler, so each show or hide first clears every callback on it. pendingChannel marks an open TV
 * card: keys are consumed only while it is set, and a SWITCH uses it. Reminders arrive only
 * between attach() and detach(), and detach() also clears the screen.
 */
package com.velmevik.ui.activities.main

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.mobile.MobileSurface
import com.velmevik.main.reminders.Reminder
import com.velmevik.main.reminders.ReminderBus
import com.velmevik.main.reminders.ReminderCountdownPolicy
import com.velmevik.main.reminders.ReminderFirePolicy
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.activities.main.playlist.adapters.ProgramRowPolicy
import com.velmevik.ui.mobile.live.MobileReminderDlgFragment
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * <p><h2>The on-screen side of a reminder.</h2></p>
 *
 * Depending on [ReminderFirePolicy], a fired reminder is skipped, shown as a plate that hides
 * itself after a while, or shown as a card. On a TV the card carries a countdown that switches
 * to the reminder's channel when it runs out; on a phone a dialog is shown instead.
 */
internal class ReminderOverlay(private val activity: MainActivity, root: View) : ReminderBus.Listener {

    private val rootView: View = root.findViewById(R.id.reminderRootCl_MainAct)
    private val plateLl: LinearLayout = root.findViewById(R.id.reminderPlateLl_MainAct)
    private val plateTitleTv: TextView = root.findViewById(R.id.reminderPlateTitleTv_MainAct)
    private val plateMetaTv: TextView = root.findViewById(R.id.reminderPlateMetaTv_MainAct)
    private val cardLl: LinearLayout = root.findViewById(R.id.reminderCardLl_MainAct)
    private val cardTitleTv: TextView = root.findViewById(R.id.reminderCardTitleTv_MainAct)
    private val cardMetaTv: TextView = root.findViewById(R.id.reminderCardMetaTv_MainAct)
    private val barFl: FrameLayout = root.findViewById(R.id.reminderBarFl_MainAct)
    private val barFillV: View = root.findViewById(R.id.reminderBarFillV_MainAct)
    private val countdownTv: TextView = root.findViewById(R.id.reminderCountdownTv_MainAct)
    private val stayTv: TextView = root.findViewById(R.id.reminderStayTv_MainAct)
    private val switchTv: TextView = root.findViewById(R.id.reminderSwitchTv_MainAct)
    private val hintTv: TextView = root.findViewById(R.id.reminderHintTv_MainAct)

    /**
     * The plate's auto-hide and the card's tick both post here, so
     * removeCallbacksAndMessages(null) cancels whichever one is pending.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Routes pointer clicks on the two buttons to their actions. */
    private val pointer = AnyPlayer2PointerBridge.forLayer()

    /**
     * Channel of the TV card that is waiting for an answer, or null when no card is open. It gates
     * key handling and is the target of SWITCH.
     */
    private var pendingChannel: ChannelItem? = null
    /**
     * Set from elapsedRealtime when the card appears, so the countdown measures elapsed time and
     * ignores wall-clock changes.
     */
    private var startedAt = 0L

    /**
     * Pointer clicks go through apply just as remote keys do, so both paths close the overlay the
     * same way.
     */
    init {
        pointer.bind(stayTv, null) { apply(ReminderCountdownPolicy.Action.STAY) }
        pointer.bind(switchTv, null) { apply(ReminderCountdownPolicy.Action.SWITCH) }
    }

    /** Start listening for reminders. */
    fun attach() {
        ReminderBus.setListener(this)
    }

    /** Stop listening and clear anything on screen. */
    fun detach() {
        ReminderBus.clearListener(this)
        hide()
    }

    /**
     * A reminder came due. Picks the surface and puts it on screen.
     */
    override fun onReminderFired(reminder: Reminder) {
        // The channel is null when the id is unknown. Its presence is the policy's last argument,
        // and the current channel id falls back to 0 when none is set.
        val channel = ChannelsManager.shared().getChannelById(reminder.channelId)
        val outcome = ReminderFirePolicy.resolve(
            reminder.channelId,
            ChannelsManager.shared().currentChannel?.id ?: 0,
            reminder.stopMs,
            AnyPlayer2Time.nowMs(),
            channel != null
        )
        // Any outcome other than PLATE or CARD shows nothing.
        when (outcome) {
            ReminderFirePolicy.Outcome.SKIP -> {}
            ReminderFirePolicy.Outcome.PLATE -> showPlate(reminder)
            ReminderFirePolicy.Outcome.CARD -> showCard(reminder, channel)
            else -> {}
        }
    }

    /**
     * Route a remote keypress to the countdown card.
     *
     * @return true when the event was consumed.
     */
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // With no card open, the event goes back to the caller unconsumed.
        if (pendingChannel == null) return false
        // Keys the policy maps to no action are not consumed.
        val action = ReminderCountdownPolicy.onKey(event.keyCode) ?: return false
        // Act on key-up; the key-down is consumed as well.
        if (event.action == KeyEvent.ACTION_UP) apply(action)
        return true
    }

    /** Closes the overlay and, for SWITCH, switches to the pending channel. */
    private fun apply(action: ReminderCountdownPolicy.Action) {
        // Read before hide(), because hide() nulls pendingChannel. Swapping the two steps would
        // turn every SWITCH into a plain close.
        val channel = pendingChannel
        hide()
        if (action == ReminderCountdownPolicy.Action.SWITCH && channel != null) {
            activity.switchToReminderChannel(channel)
        }
    }

    private fun showPlate(reminder: Reminder) {
        // A plate that replaces a card stops taking keys, and the card's pending tick is cancelled
        // on the next line.
        pendingChannel = null
        handler.removeCallbacksAndMessages(null)

        plateTitleTv.text = reminder.title
        plateMetaTv.text = meta(reminder)
        paintSurface(plateLl)

        rootView.visibility = View.VISIBLE
        plateLl.visibility = View.VISIBLE
        cardLl.visibility = View.GONE
        hintTv.visibility = View.GONE
        rootView.bringToFront()

        // After PLATE_MS the plate hides itself, unless a later show or hide removes this callback
        // first.
        handler.postDelayed({ hide() }, ReminderFirePolicy.PLATE_MS)
    }

    /**
     * The card on a phone: a dialog instead of the TV card.
     */
    private fun showPhoneCard(reminder: Reminder, channel: ChannelItem) {
        // Clears any TV plate or card and its timers before the dialog opens. The callback
        // switches channels only when it is passed true.
        hide()
        val dialog = MobileReminderDlgFragment.newInstance(reminder.title, meta(reminder)) { switch ->
            if (switch) activity.switchToReminderChannel(channel)
        }
        dialog.show(activity.supportFragmentManager, "MobileReminderDlg")
    }

    private fun showCard(reminder: Reminder, channel: ChannelItem?) {
        // With no channel there is nothing to switch to, so nothing is shown. Whatever is already
        // on screen, and its timers, stays as it is.
        if (channel == null) return

        // A phone gets a dialog instead of the TV card.
        if (!MobileSurface.isTelevision(activity.resources.configuration.uiMode)) {
            showPhoneCard(reminder, channel)
            return
        }

        // Cancels a plate timeout or an earlier card's tick, so only one countdown runs at a time.
        handler.removeCallbacksAndMessages(null)
        pendingChannel = channel

        cardTitleTv.text = reminder.title
        cardMetaTv.text = meta(reminder)
        stayTv.text = activity.getStringUI(R.string.anyplayer2_reminder_stay)
        switchTv.text = activity.getStringUI(R.string.anyplayer2_reminder_switch_now)
        hintTv.text = activity.getStringUI(R.string.anyplayer2_reminder_hint)
        paintSurface(cardLl)
        paintBar()
        paintButtons()
        // Draws the full time before the first tick. The bar may stay unsized here if barFl has
        // not been laid out yet.
        renderCountdown(0)

        rootView.visibility = View.VISIBLE
        cardLl.visibility = View.VISIBLE
        plateLl.visibility = View.GONE
        hintTv.visibility = View.VISIBLE
        rootView.bringToFront()

        // The first tick is posted only after startedAt is set, because the tick measures from it.
        startedAt = SystemClock.elapsedRealtime()
        handler.postDelayed(tick, 100)
    }

    /**
     * Each run redraws and reposts itself 100 ms later. On expiry, apply(SWITCH) hides the card,
     * which clears the handler, and switches, so no further tick is posted.
     */
    private val tick = object : Runnable {
        override fun run() {
            val elapsedMs = SystemClock.elapsedRealtime() - startedAt
            renderCountdown(elapsedMs)
            if (ReminderCountdownPolicy.expired(elapsedMs)) {
                apply(ReminderCountdownPolicy.Action.SWITCH)
            } else {
                handler.postDelayed(this, 100)
            }
        }
    }

    private fun hide() {
        // Stops both the plate timeout and the countdown tick. It can be called when nothing is
        // shown and only resets state.
        handler.removeCallbacksAndMessages(null)
        pendingChannel = null
        plateLl.visibility = View.GONE
        cardLl.visibility = View.GONE
        hintTv.visibility = View.GONE
        rootView.visibility = View.GONE
    }

    // *********************************************************************************************
    // Rendering
    // *********************************************************************************************

    /** Channel name and start time on one line. */
    private fun meta(reminder: Reminder): String = activity.getStringUI(
        R.string.anyplayer2_reminder_meta,
        reminder.channelName,
        ProgramRowPolicy.startLabel(reminder.startMs, AnyPlayer2Locale.current(), AnyPlayer2Time.zone())
    )

    private fun renderCountdown(elapsedMs: Long) {
        val secondsLeft = ReminderCountdownPolicy.secondsLeft(elapsedMs)
        // The label shows whole seconds left from ReminderCountdownPolicy, formatted by Utils.
        countdownTv.text = activity.getStringUI(
            R.string.anyplayer2_reminder_switch_in,
            Utils.getValidSecondsInQtyStr(secondsLeft)
        )

        // The fill is a plain view whose width is set here.
        val trackWidth = barFl.width
        // The track has width 0 before layout. The text above still updates, and the bar catches
        // up on a later tick.
        if (trackWidth <= 0) return
        val params = barFillV.layoutParams as ViewGroup.LayoutParams
        // Fill width is the track width times the policy's fraction, truncated. For example, a 300
        // px track at fraction 0.25 gives 75 px.
        params.width = (trackWidth * ReminderCountdownPolicy.barFraction(elapsedMs)).toInt()
        barFillV.layoutParams = params
    }

    private fun paintSurface(view: View) {
        // Plate and card share one rounded, outlined background built from RADIUS_DP and
        // OUTLINE_DP.
        view.background = AnyPlayer2Focus.fill(
            activity, RADIUS_DP,
            Utils.getColor(R.color.anyplayer2_reminder_surface),
            Utils.getColor(R.color.anyplayer2_reminder_outline),
            OUTLINE_DP
        )
    }

    private fun paintBar() {
        // The track and the fill use the same small radius. The fill takes the theme accent, so it
        // stands out against the track colour.
        barFl.background = AnyPlayer2Focus.fill(
            activity, BAR_RADIUS_DP,
            Utils.getColor(R.color.anyplayer2_reminder_bar_track)
        )
        barFillV.background = AnyPlayer2Focus.fill(activity, BAR_RADIUS_DP, AnyPlayer2Theme.accent())
    }

    private fun paintButtons() {
        val surface = Utils.getColor(R.color.anyplayer2_button_surface)
        val outline = Utils.getColor(R.color.anyplayer2_button_outline)

        // paint receives true for the stay button and false for the switch button. Each gets a
        // matching text colour: on-accent for stay, and the reminder title colour for switch.
        stayTv.background = AnyPlayer2ButtonSurface.paint(activity, true, surface, outline)
        stayTv.setTextColor(Utils.getColor(R.color.anyplayer2_on_accent))

        switchTv.background = AnyPlayer2ButtonSurface.paint(activity, false, surface, outline)
        switchTv.setTextColor(Utils.getColor(R.color.anyplayer2_reminder_title))
    }

    /**
     * Corner radii and outline width in dp, passed to AnyPlayer2Focus.fill.
     */
    private companion object {
        const val RADIUS_DP = 14f
        const val OUTLINE_DP = 1f
        const val BAR_RADIUS_DP = 2f
    }
}
