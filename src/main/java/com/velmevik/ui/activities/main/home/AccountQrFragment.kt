/*
 * Runs an account pairing screen that links this device by QR code and then waits for the main
 * playlist to arrive before moving on to the post-import screen. createPairing asks the server for
 * a session on a single background thread and posts the result back to the main thread, which
 * draws the QR and device code. It then starts two main-thread loops: a once-a-second countdown
 * and a poll every POLL_MS. A Linked answer saves the credentials and switches to a watch loop,
 * which ends in finish(). Every loop captures the shared generation counter and stops once it
 * changes, and stage decides which views show.
 */
package com.velmevik.ui.activities.main.home

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.account.AccountClient
import com.velmevik.main.account.AccountSync
import com.velmevik.main.account.AccountWire
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.playlist.PlaylistSource
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.setup.niceplayer.NicePlayerPostImportRoute
import com.velmevik.ui.activities.main.setup.niceplayer.NicePlayerTvPostImportFragment
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import java.util.EnumMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.min

class AccountQrFragment : BaseFragment(), OnboardingSurface {

    /**
     * CREATING waits for pairStart, WAITING shows the QR while polling, LINKED watches the import,
     * and FAILED offers the retry button.
     */
    private enum class Stage { CREATING, WAITING, LINKED, FAILED }

    private val ui = Handler(Looper.getMainLooper())
    /**
     * One thread runs the start, poll and cancel calls one at a time in the order they were
     * queued, and as a daemon it does not hold the process open.
     */
    private val worker = Executors.newSingleThreadExecutor { command ->
        Thread(command, "niceplayer-account-pair").apply { isDaemon = true }
    }
    private val client = AccountClient()

    /**
     * Holds the session only between a successful pairStart and its link or cancel, and
     * cancelPairing clears it so a session is cancelled at most once.
     */
    private var start: AccountWire.PairStart? = null
    /**
     * Set in elapsedRealtime milliseconds, so changing the wall clock does not stretch or cut the
     * countdown.
     */
    private var deadline = 0L
    private var viewAlive = false
    /**
     * Each loop and background result captures the value current when it began and drops itself
     * once the value has moved on.
     */
    private var generation = 0
    /**
     * Once set, watch stops rescheduling and finish cannot navigate a second time.
     */
    private var finished = false
    private var stage: Stage = Stage.CREATING

    private lateinit var image: ImageView
    private lateinit var progress: View
    private lateinit var statusIcon: TextView
    private lateinit var status: TextView
    private lateinit var timer: TextView
    private lateinit var refresh: TextView
    private lateinit var back: TextView
    private lateinit var dpadHint: TextView
    private lateinit var card: View
    private lateinit var title: TextView
    private lateinit var lead: TextView
    private lateinit var displayCode: TextView
    private var pointer: AnyPlayer2PointerBridge? = null

    override fun isOnboardingSurface(): Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_qr_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before any pairing starts, so its posted results pass the viewAlive checks.
        viewAlive = true
        image = view.findViewById(R.id.qrImage)
        progress = view.findViewById(R.id.qrProgress)
        statusIcon = view.findViewById(R.id.qrStatusIcon)
        status = view.findViewById(R.id.qrStatus)
        timer = view.findViewById(R.id.qrTimer)
        refresh = view.findViewById(R.id.qrRefresh)
        back = view.findViewById(R.id.qrBack)
        dpadHint = view.findViewById(R.id.dpadHintTv_QrLoginFrag)
        title = view.findViewById(R.id.setupHeaderTitle)
        lead = view.findViewById(R.id.qrInstruction)
        displayCode = view.findViewById(R.id.qrDisplayCode)
        NicePlayerWizardBrand.install(view)
        title.text = getStringUI(R.string.anyplayer2_playlist_login_phone_card_title)
        // Lead that does NOT restate the heading: tell the user what the code does.
        lead.text = getStringUI(R.string.niceplayer_account_qr_instruction)
        view.findViewById<TextView>(R.id.setupHeaderStep).text =
            OnboardingSteps.label(OnboardingSteps.Screen.LOGIN_QR)

        // White card behind the QR code.
        card = view.findViewById(R.id.qrCard)
        card.background = AnyPlayer2Focus.fill(requireContext(), 10f, Color.WHITE)

        autoShrink(refresh, R.dimen.anyplayer2_ts_setup_button)
        autoShrink(back, R.dimen.anyplayer2_ts_setup_button)
        autoShrink(dpadHint, R.dimen.anyplayer2_ts_setup_dpad_hint)
        refresh.setText(R.string.anyplayer2_qr_refresh)
        back.setText(R.string.anyplayer2_qr_back)
        // Retrying goes through createPairing, which first cancels any session still pending on
        // the server.
        refresh.setOnClickListener { createPairing() }
        back.setOnClickListener { goBack() }
        // Button backgrounds and the failure hint depend on focus, so each focus change repaints.
        refresh.setOnFocusChangeListener { _, _ -> render() }
        back.setOnFocusChangeListener { _, _ -> render() }
        // The actions are reachable by pointer, not only by d-pad/back/enter.
        // The refresh button is visible only in `FAILED`.
        pointer = AnyPlayer2PointerBridge(pointerRoot()).also { hub ->
            hub.bindFocus(refresh)
            hub.bindFocus(back)
        }

        // An already linked device skips pairing.
        if (AccountSync.isLinked()) linked() else createPairing()
        // Posted so focus is requested after the first layout, and the isAdded check skips it if
        // the fragment has already been removed.
        back.post {
            if (isAdded) back.requestFocus()
            render()
        }
    }

    // ---------- creating ----------

    private fun createPairing() {
        // The old session is cancelled, then the increment invalidates its countdown and poll
        // callbacks.
        cancelPairing()
        val active = ++generation
        image.setImageDrawable(null)
        displayCode.visibility = View.GONE
        status.setText(R.string.niceplayer_account_qr_waiting)
        show(Stage.CREATING)

        val config = resources.configuration
        // isTv wins over width: a leanback device with smallestScreenWidthDp 720 reports "tv", a
        // non-TV one with 720 reports "tablet", and one with 400 reports "phone".
        val kind = if (config.smallestScreenWidthDp >= 600 && !isTv()) "tablet" else if (isTv()) "tv" else "phone"
        // The network call runs on the worker, and the views are only touched inside the ui.post
        // on the main thread.
        worker.execute {
            val device = AccountSync.model()
            val appVersion = Utils.getAppVersionUI()
            val created = client.pairStart(device, kind, appVersion)
            ui.post {
                // A result that arrives after the view is gone, or after a retry or back press, is
                // thrown away.
                if (!viewAlive || active != generation) return@post
                // A null from pairStart is shown as a generic failure with the retry button.
                if (created == null) {
                    showError(R.string.anyplayer2_qr_error)
                    return@post
                }
                start = created
                // For example, expiresInSeconds 300 puts the deadline 300000 ms after now.
                deadline = SystemClock.elapsedRealtime() + created.expiresInSeconds * 1_000L
                showQr(created.url, active)
                displayCode.text = getStringUI(R.string.niceplayer_wizard_qr_device_code, created.code)
                displayCode.visibility = View.VISIBLE
                status.setText(R.string.niceplayer_account_qr_code_hint)
                show(Stage.WAITING)
                countdown(active)
                // The countdown paints at once, but the first poll waits one full POLL_MS.
                ui.postDelayed({ poll(active) }, POLL_MS)
            }
        }
    }

    private fun countdown(active: Int) {
        if (!viewAlive || active != generation || stage != Stage.WAITING) return
        // Rounds up to whole seconds: 61001 ms left gives (61001 + 999) / 1000 = 62, shown as
        // "1:02". Any time at or past the deadline gives 0 or less, clamped to 0.
        val left = (((deadline - SystemClock.elapsedRealtime()) + 999L) / 1_000L).coerceAtLeast(0L)
        timer.text = "%d:%02d".format(left / 60, left % 60)
        if (left == 0L) {
            // Expiry cancels the server session. FAILED then stops any pending poll through its
            // stage check.
            cancelPairing()
            showError(R.string.anyplayer2_qr_expired)
            return
        }
        ui.postDelayed({ countdown(active) }, 1_000L)
    }

    private fun poll(active: Int) {
        // Polling needs a live session and stops as soon as start is cleared.
        val pending = start ?: return
        if (!viewAlive || active != generation || stage != Stage.WAITING) return
        // Generation and stage are checked again after the network call, because either may have
        // changed while it ran.
        worker.execute {
            val answer = client.pairPoll(pending)
            ui.post {
                if (!viewAlive || active != generation || stage != Stage.WAITING) return@post
                when (answer) {
                    is AccountWire.Poll.Linked -> {
                        // Cleared before linking, so a later cancelPairing cannot cancel a session
                        // that has already been linked.
                        start = null
                        AccountSync.linked(answer.deviceId, answer.token)
                        linked()
                    }
                    is AccountWire.Poll.Expired -> showError(R.string.anyplayer2_qr_expired)
                    else -> ui.postDelayed({ poll(active) }, POLL_MS)
                }
            }
        }
    }

    // ---------- linked then importing ----------

    private fun linked() {
        // Taking a new generation means only this watch chain stays live, even when linked() is
        // entered directly from onViewCreated.
        val active = ++generation
        status.setText(R.string.niceplayer_account_qr_linked)
        show(Stage.LINKED)
        watch(active, 0)
    }

    // Default exit: wait until the MAIN playlist exists locally.
    // It syncs immediately, then once more every six seconds while this screen is open.
    private fun watch(active: Int, round: Int) {
        // The loop ends when the view is gone, a newer phase has started, or finish has already
        // run.
        if (!viewAlive || active != generation || finished) return
        if (!AccountSync.isLinked()) {
            // Unlinked from elsewhere: start a fresh pairing.
            createPairing()
            return
        }
        // Both must hold: the sync state names a main playlist and the channel list is not empty.
        val mainImported = AccountSync.store().syncState().mainPlaylistId != null &&
            ChannelsManager.shared().channels.isNotEmpty()
        if (mainImported) {
            finish()
            return
        }
        // Rounds 0, 3, 6 and so on trigger a sync, which with POLL_MS of 2000 means one right away
        // and then one every 6 seconds.
        if (round % 3 == 0) AccountSync.syncNow()
        ui.postDelayed({ watch(active, round + 1) }, POLL_MS)
    }

    // Hand over to the post-import player choice.
    private fun finish() {
        // Guards against finish running twice even if it is reached again.
        if (finished) return
        finished = true
        status.setText(R.string.niceplayer_account_qr_loading)
        // If no route is returned, no navigation happens, and with finished set the watch loop has
        // already stopped.
        NicePlayerPostImportRoute.fromCurrentCommit(
            true,
            PlaylistSource.libraryLink()
        )?.let { route ->
            changeFragment(
                NicePlayerTvPostImportFragment.newInstance(route.importAccepted, route.libraryConfigured),
                "NicePlayerTvPostImportFragment"
            )
        }
    }

    // ---------- failure and navigation ----------

    private fun cancelPairing() {
        // The cancel is queued on the worker, so it runs after any poll already in flight there.
        val pending = start ?: return
        start = null
        worker.execute { client.pairCancel(pending) }
    }

    private fun goBack() {
        // The counter is bumped before navigating, so any result still on its way is dropped.
        generation++
        cancelPairing()
        changeFragment(PlaylistChoiceFragment(), "PlaylistChoiceFragment")
    }

    private fun showError(messageRes: Int) {
        status.setText(messageRes)
        show(Stage.FAILED)
        // show(FAILED) has just made refresh visible, so focus moves to the retry button.
        if (refresh.visibility == View.VISIBLE) refresh.requestFocus()
        render()
    }

    private fun show(next: Stage) {
        stage = next
        // The spinner shows while creating and while waiting for the import, and the timer shows
        // only during WAITING.
        progress.visibility = if (next == Stage.CREATING || next == Stage.LINKED) View.VISIBLE else View.GONE
        timer.visibility = if (next == Stage.WAITING) View.VISIBLE else View.GONE
        // The QR card keeps full opacity only while a code is pending or on its way. In LINKED and
        // FAILED it fades to the dim() value.
        card.alpha = if (next == Stage.CREATING || next == Stage.WAITING) 1f else dim()
        refresh.visibility = if (next == Stage.FAILED) View.VISIBLE else View.GONE
        render()
    }

    // ---------- visual spec ----------

    private fun render() {
        // Focus listeners and posted callbacks can still call this after the view is gone, so it
        // does nothing then.
        if (!viewAlive) return
        val font = AnyPlayer2Theme.typeface(requireContext())
        title.setTypeface(font, Typeface.NORMAL)
        val failed = stage == Stage.FAILED
        // The icon text is picked per stage, and FAILED also turns the icon and status text to the
        // error colour.
        statusIcon.text = when (stage) {
            Stage.CREATING, Stage.WAITING -> "progress_activity"
            Stage.LINKED -> "check"
            Stage.FAILED -> "warning"
        }
        statusIcon.setTextColor(if (failed) getColor(R.color.anyplayer2_error) else AnyPlayer2Theme.accent())
        status.setTextColor(if (failed) getColor(R.color.anyplayer2_error) else getColor(R.color.anyplayer2_text_tertiary))
        timer.setTypeface(font, Typeface.NORMAL)
        // Both buttons are repainted each time, so the focused one gets the selected surface and
        // the onAccent text colour.
        for (button in listOf(refresh, back)) {
            button.setTypeface(font, Typeface.BOLD)
            val selected = button.hasFocus()
            button.background = AnyPlayer2ButtonSurface.paint(
                button.context,
                selected,
                getColor(R.color.anyplayer2_button_surface),
                getColor(R.color.anyplayer2_button_outline)
            )
            button.setTextColor(
                if (selected) AnyPlayer2Theme.onAccent() else getColor(R.color.anyplayer2_text_primary)
            )
        }
        dpadHint.setTypeface(font, Typeface.BOLD)
        // In FAILED the hint depends on which button holds focus.
        val waitHintRes = if (stage == Stage.FAILED) {
            if (back.hasFocus()) R.string.anyplayer2_qr_dpad_retry_back else R.string.anyplayer2_qr_dpad_retry
        } else {
            R.string.anyplayer2_qr_dpad_wait
        }
        dpadHint.text = getStringUI(waitHintRes)
    }

    private fun showQr(url: String, active: Int) {
        if (!viewAlive || active != generation) return
        // The bitmap is a square sized to the view's smaller side. Before layout that side is 0,
        // so the call reposts itself until the view has been measured.
        val side = min(image.width, image.height)
        if (side <= 0) {
            image.post { showQr(url, active) }
            return
        }
        // The QR is drawn plain black on white.
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
            put(EncodeHintType.MARGIN, 2)
            put(EncodeHintType.CHARACTER_SET, "UTF-8")
        }
        // The code is encoded at side by side, so each matrix entry maps to one bitmap pixel in
        // the loop below.
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, side, side, hints)
        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        for (y in 0 until side) for (x in 0 until side) {
            bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        }
        image.setImageBitmap(bitmap)
    }

    private fun isTv(): Boolean =
        requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    private fun autoShrink(view: TextView, sizeRes: Int) {
        val high = resources.getDimensionPixelSize(sizeRes)
        // Text may shrink down to 75% of the dimension.
        val low = (high * 0.75f).toInt().coerceAtLeast(1)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            view,
            low,
            high,
            1,
            TypedValue.COMPLEX_UNIT_PX
        )
    }

    private fun dim(): Float {
        val value = TypedValue()
        // The dimen resource is read as a raw float and used directly as the card's alpha.
        resources.getValue(R.dimen.anyplayer2_qr_dim, value, true)
        return value.float
    }

    // Keys are handled on ACTION_UP; RIGHT/DOWN fall back to back while refresh is hidden.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-up events are handled. Key-down events return false and pass through unhandled.
        if (event.action != KeyEvent.ACTION_UP) return false
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_UP -> {
                back.requestFocus()
                render()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Outside FAILED the retry button is hidden, so right and down land on back.
                val target = if (refresh.visibility == View.VISIBLE) refresh else back
                target.requestFocus()
                render()
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                // Center and enter click whichever view has focus in the activity.
                val focused = requireActivity().currentFocus
                focused?.performClick()
                return true
            }
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_ESCAPE -> {
                goBack()
                return true
            }
        }
        return false
    }

    override fun onDestroyView() {
        viewAlive = false
        generation++ // the scheduled polls bail out on their own
        pointer?.clear()
        pointer = null
        // Clears every countdown, poll and watch callback still queued on the ui handler.
        ui.removeCallbacksAndMessages(null)
        // Runs after the generation bump, so a server session is not left pending when the view
        // goes away.
        cancelPairing()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The worker lives for the whole fragment and is shut down only here, so a view recreated
        // in the same instance can reuse it, and a queued pairCancel still runs after shutdown.
        worker.shutdown()
        super.onDestroy()
    }

    private companion object {
        /**
         * One interval serves both the pairing poll and the import watch loop.
         */
        const val POLL_MS = 2000L
    }
}
