/*
 * Runs a TV onboarding screen that gets a login session for a QR code, draws the code, and polls
 * until a phone submits a playlist link or file. Control runs from createNewSession through the
 * session callback to showQr, the countdown and schedulePoll. From there, poll hands a submitted
 * claim to loadFromPhone, which stages it in qrTransaction, and loadAcceptedPhoneSource imports it
 * through ChannelsManager. completeAcceptedPhoneImport then navigates. Every asynchronous result
 * is posted to the main looper and checked against requestGeneration, fetchGeneration, the
 * fileTransferGate token, session identity and completed, so results from a replaced, expired or
 * destroyed attempt are dropped. Stage drives which views show, focus, the status icon and key
 * handling.
 */
package com.velmevik.ui.activities.main.home

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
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
import com.velmevik.main.login.OttLoginClient
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.playlist.PlaylistClaimPayload
import com.velmevik.main.playlist.PlaylistQrFileWorker
import com.velmevik.main.playlist.PlaylistQrTransaction
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.main.setup.WizardFocus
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
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Stays an onboarding surface for its whole life; the QR flow below is restarted only through
 * createNewSession.
 */
class PlaylistQrFragment : BaseFragment(), OnboardingSurface {

    override fun isOnboardingSurface(): Boolean = true

    /**
     * Current login session, or null after completion, expiry, going back or view destruction;
     * poll stops when this is null.
     */
    private var session: OttLoginClient.Session? = null

    private lateinit var image: ImageView
    private lateinit var progress: View
    private lateinit var statusIcon: TextView
    private lateinit var status: TextView
    private lateinit var timer: TextView
    private lateinit var refresh: TextView
    private lateinit var back: TextView
    private lateinit var dpadHint: TextView
    private lateinit var title: TextView
    private lateinit var lead: TextView
    private lateinit var displayCode: TextView
    private var pointer: AnyPlayer2PointerBridge? = null

    /**
     * Both handlers use the main looper, but only uiHandler is cleared in onDestroyView.
     * File-worker results posted through terminalHandler can still arrive afterwards and rely on
     * their own checks.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val terminalHandler = Handler(Looper.getMainLooper())
    private var stage = Stage.CREATING
    /**
     * Zero means no channel fetch is tracked; cancelStagedImport cancels the fetch only when this
     * is non-zero.
     */
    private var channelRequestId = 0L
    /**
     * These internal vars select the transaction, session finisher and post-import navigation;
     * replacing one changes the collaborator used.
     */
    internal var qrTransaction = PlaylistQrTransaction()
    internal var sessionTerminal: PlaylistQrSessionTerminal = ProductionPlaylistQrSessionTerminal
    internal var postImportNavigator: (NicePlayerPostImportRoute.Target) -> Unit = { route ->
        changeFragment(
            NicePlayerTvPostImportFragment.newInstance(route.importAccepted, route.libraryConfigured),
            "NicePlayerTvPostImportFragment"
        )
    }

    // Expiry is shown as an ordinary failure; recovery is the explicit "New QR" action.
    internal var expiryFailureRenderer: (Int) -> Unit = ::showError

    /**
     * Called with a language code, the device name and a callback that receives either a session
     * or an exception.
     */
    internal var sessionCreator: (String, String, (OttLoginClient.Session?, Exception?) -> Unit) -> Unit =
        OttLoginClient::create
    internal var languageProvider: () -> String = { Locale.getDefault().language }
    private var completed = false
    private var viewAlive = false
    /**
     * Identifies the current QR attempt; bumping it makes pending session callbacks, polls and
     * countdown ticks return early.
     */
    private var requestGeneration = 0
    /**
     * Identifies the latest file download or channel fetch; each new fetch, failure or teardown
     * bumps it so older fetch callbacks are ignored.
     */
    private var fetchGeneration = 0
    /**
     * Token from qrTransaction.begin; it stays 0 until the first claim is received, which expire
     * checks before asking about a commit.
     */
    private var transactionGeneration = 0
    private val fileTransferGate = PlaylistQrCallbackGate()
    /**
     * One daemon thread, so file staging runs one task at a time and never holds the process open;
     * onDestroy shuts it down.
     */
    private val fileImportExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "anyplayer2-qr-file-import").apply { isDaemon = true }
    }
    /**
     * Runs staging work on the executor and delivers the result on the main thread through
     * terminalHandler.
     */
    private val fileImportWorker = PlaylistQrFileWorker(
        fileImportExecutor,
        { runnable -> terminalHandler.post(runnable) }
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_qr_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before anything else so that callbacks posted during setup pass their viewAlive
        // check.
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
        lead.text = getStringUI(R.string.anyplayer2_playlist_login_qr_instruction)
        view.findViewById<TextView>(R.id.setupHeaderStep).text =
            OnboardingSteps.label(
                OnboardingSteps.Screen.LOGIN_QR
            )

        // card is declared lateinit further down and must be assigned here before show or render
        // run.
        card = view.findViewById(R.id.qrCard)
        card.background = rounded(Color.WHITE, 10)

        autoShrink(refresh, R.dimen.anyplayer2_ts_setup_button)
        autoShrink(back, R.dimen.anyplayer2_ts_setup_button)
        autoShrink(dpadHint, R.dimen.anyplayer2_ts_setup_dpad_hint)
        refresh.setOnClickListener { createNewSession() }
        back.setOnClickListener { goBack() }
        refresh.setOnFocusChangeListener { _, _ -> render() }
        back.setOnFocusChangeListener { _, _ -> render() }
        pointer = AnyPlayer2PointerBridge(pointerRoot()).also {
            it.bindFocus(refresh)
            it.bindFocus(back)
        }

        // The session request starts before focus is placed; the posted block waits for layout and
        // skips the focus step if the fragment has been detached by then.
        createNewSession()
        back.post {
            if (isAdded) applyFocusRule()
        }
    }

    private fun applyFocusRule() {
        // Under NEW_QR the refresh button is focused only when visible; the else branch returns
        // without calling render.
        when (WizardFocus.target(focusScreen())) {
            WizardFocus.Target.NEW_QR -> if (refresh.visibility == View.VISIBLE) refresh.requestFocus()
            WizardFocus.Target.BACK -> back.requestFocus()
            else -> return
        }
        render()
    }

    /**
     * CREATING and WAITING share the QR_WAITING focus screen.
     */
    private fun focusScreen(): WizardFocus.Screen = when (stage) {
        Stage.LOADING -> WizardFocus.Screen.QR_CHECKING
        Stage.FAILED -> WizardFocus.Screen.QR_FAILED
        else -> WizardFocus.Screen.QR_WAITING
    }

    /**
     * Tears down everything tied to the previous attempt, in order: file callbacks, the staged
     * import and the old session. The old session is cancelled only if it was not completed,
     * because completed sessions are finished through sessionTerminal instead.
     */
    private fun createNewSession() {
        fileTransferGate.cancel()
        // Abandon any staged import so a late callback from the old source can't apply.
        cancelStagedImport()
        val previous = session
        session = null
        if (previous != null && !completed) OttLoginClient.cancel(previous)
        completed = false
        // Bumping both generations invalidates pending polls, countdown ticks and fetch results
        // from the old attempt.
        requestGeneration += 1
        fetchGeneration += 1
        val generation = requestGeneration

        refresh.setText(R.string.anyplayer2_qr_refresh)
        back.setText(R.string.anyplayer2_qr_back)
        image.setImageDrawable(null)
        displayCode.visibility = View.GONE
        status.setText(R.string.anyplayer2_playlist_login_qr_waiting)
        show(Stage.CREATING)
        // Example: a device language of "fr" is sent as "en", while "de" is sent unchanged.
        val language = languageProvider().takeIf { it in SUPPORTED_LOCALES } ?: "en"
        sessionCreator(language, deviceName()) { created, error ->
            uiHandler.post {
                // A result for an older attempt, or one arriving after the view is gone, is
                // discarded.
                if (!viewAlive || !isAdded || generation != requestGeneration) return@post
                if (created == null || error != null) {
                    showError(R.string.anyplayer2_qr_error)
                    return@post
                }
                session = created
                showQr(created.url, generation)
                displayCode.text = getStringUI(
                    R.string.niceplayer_wizard_qr_device_code,
                    created.displayCode,
                )
                // A blank display code hides the label rather than showing an empty code.
                displayCode.visibility = if (created.displayCode.isBlank()) View.GONE else View.VISIBLE
                status.setText(R.string.anyplayer2_playlist_login_qr_waiting)
                show(Stage.WAITING)
                updateCountdown(created, generation)
                // The first poll runs after 500 ms; later polls use POLL_MS.
                schedulePoll(generation, 500L)
            }
        }
    }

    // Counts down to the session deadline as m:ss, once per second.
    private fun updateCountdown(active: OttLoginClient.Session, generation: Int) {
        // A tick for a replaced or completed session stops the countdown chain.
        if (!isAdded || session !== active || generation != requestGeneration || completed) return
        val remainingMs = active.deadlineElapsedRealtimeMs - SystemClock.elapsedRealtime()
        // Rounds up to whole seconds. Example: 61001 ms gives 62000/1000 = 62, shown as "1:02";
        // -500 ms gives 499/1000 = 0, which triggers expiry.
        val remaining = ((remainingMs + 999L) / 1000L).coerceAtLeast(0L)
        timer.text = String.format("%d:%02d", remaining / 60, remaining % 60)
        if (remaining == 0L) {
            expire(active, generation)
            return
        }
        uiHandler.postDelayed({ updateCountdown(active, generation) }, 1_000L)
    }

    /**
     * Polls are chained, not periodic: each poll schedules the next only when it sees Waiting or a
     * non-terminal error.
     */
    private fun schedulePoll(generation: Int, delayMs: Long = POLL_MS) {
        uiHandler.postDelayed({ poll(generation) }, delayMs)
    }

    private fun poll(generation: Int) {
        // Without a session there is nothing to poll, so the chain ends quietly.
        val active = session ?: return
        if (!isAdded || generation != requestGeneration || completed) return
        OttLoginClient.poll(active) { result, error ->
            uiHandler.post {
                if (!viewAlive || !isAdded || generation != requestGeneration || completed) return@post
                // Terminal error codes stop polling; other errors retry.
                val terminal = qrPollErrorMessage(error)
                if (terminal != null) showError(terminal)
                else if (error != null || result is OttLoginClient.PollResult.Waiting) schedulePoll(generation)
                else if (result is OttLoginClient.PollResult.Submitted) {
                    loadFromPhone(active, PlaylistClaimPayload.parse(result.payload))
                }
            }
        }
    }

    private fun loadFromPhone(active: OttLoginClient.Session, claim: PlaylistClaimPayload.Claim) {
        // An unusable claim fails before any transaction is begun.
        if (!PlaylistClaimPayload.usable(claim)) {
            showError(R.string.anyplayer2_qr_error)
            return
        }
        status.setText(R.string.anyplayer2_playlist_login_qr_received)
        show(Stage.LOADING)
        // Starting the transaction returns the token that staging and commit checks use.
        transactionGeneration = qrTransaction.begin()
        when (claim.source) {
            PlaylistClaimPayload.Source.LINK -> loadLinkFromPhone(active, claim)
            PlaylistClaimPayload.Source.FILE -> {
                // A FILE claim without file details fails the load and returns; failLoading yields
                // Unit, so the let block exits the method.
                val file = claim.file
                    ?: failLoading(R.string.anyplayer2_qr_error).let { return }
                fetchFileFromPhone(active, claim, file)
            }
            PlaylistClaimPayload.Source.INVALID -> failLoading(R.string.anyplayer2_qr_error)
            else -> {}
        }
    }

    private fun loadLinkFromPhone(active: OttLoginClient.Session, claim: PlaylistClaimPayload.Claim) {
        val transactionToken = transactionGeneration
        // stageLink returns null when it rejects the link, which turns into a load failure.
        val staged = qrTransaction.stageLink(transactionToken, claim.playlist, claim.library, claim.zone)
            ?: return failLoading(R.string.anyplayer2_qr_error)
        loadAcceptedPhoneSource(active, transactionToken, staged)
    }

    // Downloads the phone's file, stages it off the main thread and imports it like a link.
    // Cancel/expiry bumps fetchGeneration, so a late response can't publish the now-abandoned session.
    private fun fetchFileFromPhone(
        active: OttLoginClient.Session,
        claim: PlaylistClaimPayload.Claim,
        file: PlaylistClaimPayload.FileClaim,
    ) {
        // Bumped before the download starts, so an earlier fetch's callback no longer matches.
        fetchGeneration += 1
        val generation = fetchGeneration
        // The gate token lets fileTransferGate.cancel reject this download's callbacks even if the
        // generations still match.
        val callbackToken = fileTransferGate.begin()
        OttLoginClient.fetchPlaylist(active) { bytes, error ->
            uiHandler.post {
                if (!viewAlive || !isAdded || !fileTransferGate.accepts(callbackToken) ||
                    generation != fetchGeneration || session !== active || completed
                ) return@post
                if (bytes == null || error != null) {
                    failLoading(R.string.anyplayer2_qr_error)
                    return@post
                }
                // The background task gets the application context instead of the fragment's own.
                val appContext = requireContext().applicationContext
                // Staging runs off the main thread; the result re-checks ownership before importing.
                fileImportWorker.submit(
                    { FileImportTask(bytes, file, appContext).run() },
                    { source ->
                        if (!viewAlive || !isAdded || !fileTransferGate.accepts(callbackToken) ||
                            generation != fetchGeneration || session !== active || completed
                        ) return@submit
                        val staged = source?.let {
                            // A null staged source from the worker skips staging and ends in a
                            // load failure.
                            qrTransaction.stageFile(transactionGeneration, it, file.name, "", claim.library, claim.zone)
                        }
                        if (staged == null) failLoading(R.string.anyplayer2_qr_error)
                        else loadAcceptedPhoneSource(active, transactionGeneration, staged)
                    },
                )
            }
        }
    }

    private fun loadAcceptedPhoneSource(
        active: OttLoginClient.Session,
        transactionToken: Int,
        staged: PlaylistQrTransaction.StagedSource,
    ) {
        // Bumped so any file download callback still queued for this session no longer matches.
        fetchGeneration += 1
        val generation = fetchGeneration
        // The transaction commits through the channel fetch; a failure drops the staged source
        // and shows the error on the QR screen.
        channelRequestId = ChannelsManager.shared().fetchChannels(
            staged.source,
            qrTransaction.commitAction(transactionToken),
            active.deadlineElapsedRealtimeMs,
        ) { result ->
                uiHandler.post {
                if (!viewAlive || !isAdded || generation != fetchGeneration || session !== active || completed) return@post
                    // Success needs all three: the fetch succeeded, the transaction actually
                    // committed and at least one channel is loaded.
                    val imported = result.success && qrTransaction.wasCommitted(transactionToken) &&
                        ChannelsManager.shared().getChannels().isNotEmpty()
                    if (imported) completeAcceptedPhoneImport(active, transactionToken, staged.library)
                    else failLoading(R.string.anyplayer2_playlist_login_error_title)
                }
            }
    }

    internal fun completeAcceptedPhoneImport(
        active: OttLoginClient.Session,
        transactionToken: Int,
        library: String,
    ): Boolean {
        // Returns false when already completed or not committed, and true only when navigation
        // happens.
        if (completed || !qrTransaction.wasCommitted(transactionToken)) return false
        // Marked complete before navigation, so a repeated call returns false and teardown skips
        // OttLoginClient.cancel.
        completed = true
        // Clearing the session stops further polling.
        session = null
        sessionTerminal.complete(active)
        // A null route returns false while completed stays true and the session stays cleared.
        val route = NicePlayerPostImportRoute.fromCurrentCommit(
            committed = true,
            library = library,
        ) ?: return false
        postImportNavigator(route)
        return true
    }

    /**
     * Shared failure path for creation, polling, staging and expiry; focus is applied after the
     * stage changes so the now-visible refresh button can receive it.
     */
    private fun showError(message: Int) {
        status.setText(message)
        show(Stage.FAILED)
        applyFocusRule()
    }

    /**
     * Performs the same teardown as createNewSession, then leaves for the playlist choice screen.
     */
    private fun goBack() {
        fileTransferGate.cancel()
        cancelStagedImport()
        val active = session
        session = null
        requestGeneration += 1
        fetchGeneration += 1
        if (active != null && !completed) OttLoginClient.cancel(active)
        changeFragment(PlaylistChoiceFragment(), "PlaylistChoiceFragment")
    }

    private lateinit var card: View

    /**
     * CREATING shows progress with a full card. WAITING shows the timer with a full card. LOADING
     * shows progress with a dimmed card and a disabled, dimmed back button. FAILED shows refresh
     * with a dimmed card.
     */
    private fun show(next: Stage) {
        stage = next
        val ready = next == Stage.WAITING
        progress.visibility = if (next == Stage.CREATING || next == Stage.LOADING) View.VISIBLE
        else View.GONE
        timer.visibility = if (ready) View.VISIBLE else View.GONE
        card.alpha = when (next) {
            Stage.CREATING -> 1f
            Stage.WAITING -> 1f
            else -> dim()
        }
        refresh.visibility = if (next == Stage.FAILED) View.VISIBLE else View.GONE
        back.visibility = View.VISIBLE
        back.isEnabled = next != Stage.LOADING
        back.alpha = if (next == Stage.LOADING) dim() else 1f
        render()
    }

    /**
     * Called from both buttons' focus listeners, since button colors and the failure hint depend
     * on which button has focus.
     */
    private fun render() {
        val mono = AnyPlayer2Theme.typeface(requireContext())
        title.setTypeface(mono, Typeface.NORMAL)
        val failed = stage == Stage.FAILED
        // Icon names are set as text and render as ligatures in the icon font.
        statusIcon.text = when (stage) {
            Stage.CREATING, Stage.WAITING -> "progress_activity"
            Stage.LOADING -> "check"
            Stage.FAILED -> "warning"
        }
        statusIcon.setTextColor(
            if (failed) getColor(R.color.anyplayer2_error) else AnyPlayer2Theme.accent()
        )
        status.setTextColor(
            if (failed) getColor(R.color.anyplayer2_error)
            else getColor(R.color.anyplayer2_text_tertiary)
        )
        timer.setTypeface(mono, Typeface.NORMAL)
        refresh.setTypeface(mono, Typeface.BOLD)
        renderStepButton(refresh, refresh.hasFocus())
        back.setTypeface(mono, Typeface.BOLD)
        renderStepButton(back, back.hasFocus())
        dpadHint.setTypeface(mono, Typeface.BOLD)
        dpadHint.text = getStringUI(
            when (stage) {
                Stage.CREATING, Stage.WAITING -> R.string.anyplayer2_qr_dpad_wait
                Stage.LOADING -> R.string.anyplayer2_qr_dpad_checking
                // Failure shows two reachable actions; the hint follows the focused one.
                Stage.FAILED -> if (back.hasFocus()) {
                    R.string.anyplayer2_qr_dpad_retry_back
                } else {
                    R.string.anyplayer2_qr_dpad_retry
                }
            },
        )
    }

    private fun renderStepButton(button: TextView, focused: Boolean) {
        // Focused buttons use the accent text color over the painted surface; unfocused ones use
        // the primary text color.
        button.background = AnyPlayer2ButtonSurface.paint(
            button.context, focused,
            getColor(R.color.anyplayer2_button_surface),
            getColor(R.color.anyplayer2_button_outline))
        button.setTextColor(if (focused) AnyPlayer2Theme.onAccent() else
            getColor(R.color.anyplayer2_text_primary))
    }

    private fun rounded(fill: Int, radiusDp: Int): GradientDrawable =
        AnyPlayer2Focus.fill(requireContext(), radiusDp.toFloat(), fill)

    // Lets the text shrink down to SHRINK_FLOOR of its configured size.
    private fun autoShrink(view: TextView, sizeRes: Int) {
        // Example: a 40 px size gives a 30 px floor, shrinking in 1 px steps; the floor never
        // drops below 1 px.
        val sizePx = resources.getDimensionPixelSize(sizeRes)
        val minPx = (sizePx * SHRINK_FLOOR).toInt().coerceAtLeast(1)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            view, minPx, sizePx, 1, TypedValue.COMPLEX_UNIT_PX
        )
    }

    /**
     * Reads the dimension resource as a plain float and uses it as an alpha.
     */
    private fun dim(): Float =
        TypedValue().also { resources.getValue(R.dimen.anyplayer2_qr_dim, it, true) }.float

    private fun showQr(url: String, generation: Int) {
        // Re-posted calls still check the generation, so a code for an abandoned session is never
        // drawn.
        if (!isAdded || generation != requestGeneration) return
        // Uses the smaller side so the bitmap is square and fits the view.
        val size = minOf(image.width, image.height)
        if (size <= 0) {
            // View was not laid out yet; try again once it is.
            image.post { showQr(url, generation) }
            return
        }
        image.setImageBitmap(qrBitmap(url, size))
    }

    private fun qrBitmap(value: String, size: Int): Bitmap {
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
        // A two-module quiet zone around the code, with the text encoded as UTF-8.
        hints[EncodeHintType.MARGIN] = 2
        hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
        val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size, hints)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (y in 0 until size) {
            for (x in 0 until size) {
                // Copies the bit matrix one pixel at a time, with set bits drawn black.
                bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }

    /**
     * Example: maker "abc" with model "ABC 55" gives "ABC 55", and model "Box" gives "abc Box".
     * Both blank gives "Android TV", and the result is cut to 80 characters.
     */
    private fun deviceName(): String {
        val maker = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val value = when {
            maker.isBlank() -> model.ifBlank { "Android TV" }
            // If the model already starts with the maker's name, only the model is sent, which
            // avoids a doubled name.
            model.isBlank() -> maker
            model.startsWith(maker, ignoreCase = true) -> model
            else -> "$maker $model"
        }
        return value.take(80)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key releases are handled; key presses return false and are not consumed.
        if (event.action != KeyEvent.ACTION_UP) return false
        // Keys are swallowed while the received playlist is loading.
        if (stage == Stage.LOADING) return true
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { goBack(); return true }
            // Up and Left always move focus to back; Down and Right prefer refresh when it is
            // visible.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT -> {
                back.requestFocus(); render(); return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val target = if (refresh.visibility == View.VISIBLE) refresh else back
                target.requestFocus(); render(); return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Clicks whatever view currently has focus in the activity.
                requireActivity().currentFocus?.performClick(); return true
            }
        }
        return false
    }

    override fun onDestroyView() {
        // Cleared first so callbacks already posted to either handler see the view as gone.
        viewAlive = false
        pointer?.clear()
        pointer = null
        // Drops pending polls, countdown ticks and queued results on uiHandler; the session and
        // fetches are then cancelled as in goBack.
        uiHandler.removeCallbacksAndMessages(null)
        val active = session
        session = null
        requestGeneration += 1
        fetchGeneration += 1
        fileTransferGate.cancel()
        cancelStagedImport()
        if (active != null && !completed) OttLoginClient.cancel(active)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // shutdownNow also interrupts a staging task that is still running.
        fileImportExecutor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Cancels the tracked channel fetch, if any, and abandons whatever the transaction has staged.
     */
    private fun cancelStagedImport() {
        if (channelRequestId != 0L) ChannelsManager.shared().cancelFetch(channelRequestId)
        channelRequestId = 0L
        qrTransaction.cancel()
    }

    /**
     * Used once a load has begun. It rejects in-flight file and channel callbacks and drops the
     * staged source before showing the error.
     */
    private fun failLoading(message: Int) {
        fileTransferGate.cancel()
        fetchGeneration += 1
        cancelStagedImport()
        showError(message)
    }

    internal fun expire(active: OttLoginClient.Session, generation: Int) {
        // A countdown tick for a replaced, expired or completed session does nothing.
        if (session !== active || generation != requestGeneration || completed) return
        // A committed transaction owns navigation; expiry must not interrupt it.
        if (transactionGeneration > 0 && qrTransaction.wasCommitted(transactionGeneration)) return
        fileTransferGate.cancel()
        fetchGeneration += 1
        // Bumping the QR generation invalidates pending polls and timers.
        requestGeneration += 1
        session = null
        cancelStagedImport()
        // The expired session is finished through sessionTerminal, not OttLoginClient.cancel.
        sessionTerminal.cancel(active)
        expiryFailureRenderer(R.string.anyplayer2_qr_expired)
    }

    /**
     * Moves from CREATING to WAITING to LOADING; any of them can move to FAILED, which is left
     * only through createNewSession.
     */
    private enum class Stage { CREATING, WAITING, LOADING, FAILED }

    companion object {
        /**
         * Delay between polls after the first 500 ms poll.
         */
        private const val POLL_MS = 2000L
        private const val SHRINK_FLOOR = 0.75f
        // Locales passed when creating a session; anything else falls back to English.
        private val SUPPORTED_LOCALES = setOf("ru", "en", "de", "lt", "lv", "et", "pl")
    }
}
