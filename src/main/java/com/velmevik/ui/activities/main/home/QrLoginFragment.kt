/*
 * Shows a QR code for signing in from another device, polls the login service until the code is
 * submitted, checks the returned identifier, then stores it and opens main. Control runs from
 * createNewSession through the create callback to showQr, the countdown and the poll loop, then
 * validateAndFinish, OttIdManager and finishLogin. The fields session, requestGeneration and
 * completed are shared by all asynchronous callbacks. Each callback compares the generation it
 * captured with requestGeneration, and createNewSession, goBack and onDestroyView bump that value,
 * so late callbacks do nothing. Stage is set by show, and render, focusScreen and dpadHintRes read
 * it to drive visibility, colours, hints and focus.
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
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat

import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.login.OttLoginClient
import com.velmevik.main.managers.OttIdManager
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.main.setup.SetupWizard
import com.velmevik.main.setup.WizardFocus
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import java.util.EnumMap

import org.json.JSONObject

class QrLoginFragment : BaseFragment(), OnboardingSurface {
    override fun isOnboardingSurface(): Boolean = true

    /**
     * CREATING while the session is requested, WAITING while the QR is shown and polled, CHECKING
     * while the submitted identifier is validated, and FAILED after an error or expiry.
     */
    private enum class Stage { CREATING, WAITING, CHECKING, FAILED }

    private lateinit var image: ImageView
    private lateinit var progress: View
    private lateinit var statusIcon: TextView
    private lateinit var status: TextView
    private lateinit var timer: TextView
    private lateinit var refresh: TextView
    private lateinit var back: TextView
    private lateinit var dpadHint: TextView
    private lateinit var title: TextView
    private lateinit var card: View
    private var pointer: AnyPlayer2PointerBridge? = null
    /**
     * Main-looper handler that carries countdown ticks, polls and onUi posts; onDestroyView
     * removes everything still pending on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The session on screen. It is set to null whenever the session is cancelled, replaced or
     * completed, and poll and updateCountdown stop once it no longer matches.
     */
    private var session: OttLoginClient.Session? = null
    /**
     * Incremented by createNewSession, goBack and onDestroyView; callbacks that captured an older
     * value return without touching the screen.
     */
    private var requestGeneration = 0
    /**
     * Set only by finishLogin; once it is true, no session is cancelled and both countdown and
     * polling stop.
     */
    private var completed = false
    private var stage = Stage.CREATING

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_qr_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = view.findViewById(R.id.setupHeaderTitle)
        image = view.findViewById(R.id.qrImage)
        progress = view.findViewById(R.id.qrProgress)
        statusIcon = view.findViewById(R.id.qrStatusIcon)
        status = view.findViewById(R.id.qrStatus)
        timer = view.findViewById(R.id.qrTimer)
        refresh = view.findViewById(R.id.qrRefresh)
        back = view.findViewById(R.id.qrBack)
        dpadHint = view.findViewById(R.id.dpadHintTv_QrLoginFrag)
        title.text = getStringUI(R.string.anyplayer2_qr_title)
        renderBrand(view.findViewById(R.id.setupHeaderBrand))
        view.findViewById<TextView>(R.id.setupHeaderStep).text = OnboardingSteps.label(OnboardingSteps.Screen.LOGIN_QR)
        card = view.findViewById(R.id.qrCard)
        card.background = rounded(Color.WHITE, 10)
        autoShrink(refresh, R.dimen.anyplayer2_ts_setup_button)
        autoShrink(back, R.dimen.anyplayer2_ts_setup_button)
        autoShrink(dpadHint, R.dimen.anyplayer2_ts_setup_dpad_hint)

        refresh.setOnClickListener { createNewSession() }
        back.setOnClickListener { goBack() }
        // Focus changes re-render because button painting and the FAILED d-pad hint both depend on
        // which button holds focus.
        refresh.setOnFocusChangeListener { _, _ -> render() }
        back.setOnFocusChangeListener { _, _ -> render() }
        pointer = AnyPlayer2PointerBridge(pointerRoot()).also {
            it.bindFocus(refresh)
            it.bindFocus(back)
        }

        // The first session starts right away; this also resets button texts, clears the image and
        // shows the CREATING stage.
        createNewSession()
        // Initial focus is applied once the view has been laid out.
        back.post { if (isAdded) applyFocusRule() }
    }

    /**
     * Focuses the button that WizardFocus picks for the current stage. NEW_QR does nothing while
     * refresh is hidden, and any other target returns without re-rendering.
     */
    private fun applyFocusRule() {
        val target = WizardFocus.target(focusScreen())
        when (target) {
            WizardFocus.Target.NEW_QR -> if (refresh.visibility == View.VISIBLE) refresh.requestFocus()
            WizardFocus.Target.BACK -> back.requestFocus()
            else -> return
        }
        render()
    }

    /**
     * CREATING falls into the default branch and maps to QR_WAITING, the same as WAITING.
     */
    private fun focusScreen(): WizardFocus.Screen = when (stage) {
        Stage.CHECKING -> WizardFocus.Screen.QR_CHECKING
        Stage.FAILED -> WizardFocus.Screen.QR_FAILED
        else -> WizardFocus.Screen.QR_WAITING
    }

    /** Colours the ▶ of the brand mark with the accent and applies the theme typeface. */
    private fun renderBrand(brand: TextView) {
        val mark = SpannableString(getStringUI(R.string.anyplayer2_brand_mark))
        // Only the first ▶ is coloured; if the string has none, the mark is shown without an
        // accent.
        val separator = mark.indexOf('▶')
        if (separator >= 0) {
            mark.setSpan(
                ForegroundColorSpan(AnyPlayer2Theme.accent()),
                separator,
                separator + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        brand.text = mark
        brand.setTypeface(AnyPlayer2Theme.typeface(requireContext()), Typeface.NORMAL)
    }

    /**
     * Replaces any current session. The old one is cancelled unless login already completed, and
     * the generation is bumped so its pending callbacks are ignored; the screen then goes back to
     * CREATING.
     */
    private fun createNewSession() {
        val current = session
        session = null
        if (current != null && !completed) OttLoginClient.cancel(current)
        val generation = ++requestGeneration
        completed = false
        refresh.setText(R.string.anyplayer2_qr_refresh)
        back.setText(R.string.anyplayer2_qr_back)
        image.setImageDrawable(null)
        status.setText(R.string.anyplayer2_qr_waiting)
        show(Stage.CREATING)

        // Passes the app language when it is in SUPPORTED_LOCALES and English otherwise; for
        // example "fr" becomes "en" and "de" stays "de".
        val base = Utils.getLanguage2().takeIf { it in SUPPORTED_LOCALES } ?: "en"
        OttLoginClient.create(
            base,
            deviceName()
        ) { created, error ->
            if (!isAdded || generation != requestGeneration) return@create
            // A missing session or any error ends in FAILED, where the refresh button appears for
            // a retry.
            if (created == null || error != null) {
                showError(R.string.anyplayer2_qr_error)
                return@create
            }
            session = created
            showQr(created.url, generation)
            status.setText(R.string.anyplayer2_qr_waiting)
            show(Stage.WAITING)
            updateCountdown(created, generation)
            // The first poll runs 500 ms after the QR appears; each later poll is scheduled from
            // the previous poll's result.
            schedulePoll(generation, initialDelayMs = 500)
        }
    }

    /**
     * Ticks once a second while this exact session is shown. Remaining time is rounded up to whole
     * seconds: 61,500 ms left gives (61500 + 999) / 1000 = 62, shown as 1:02. At 0 or below it
     * shows 0:00 and switches to the expired error, which ends the ticks.
     */
    private fun updateCountdown(active: OttLoginClient.Session, generation: Int) {
        if (!isAdded || session !== active || generation != requestGeneration || completed) return
        val left = ((active.deadlineElapsedRealtimeMs - SystemClock.elapsedRealtime() + 999) / 1000).coerceAtLeast(0)
        timer.text = "%d:%02d".format(left / 60, left % 60)
        if (left <= 0) showError(R.string.anyplayer2_qr_expired) else handler.postDelayed({ updateCountdown(active, generation) }, 1000)
    }

    private fun schedulePoll(generation: Int, initialDelayMs: Long = POLL_MS) {
        handler.postDelayed({ poll(generation) }, initialDelayMs)
    }

    /**
     * One poll round, which needs a live session and the current generation. A
     * SessionGoneException shows the expired error. Any other error, or a Waiting result, polls
     * again at once. Submitted moves on to validation, and any other result stops polling.
     */
    private fun poll(generation: Int) {
        val active = session ?: return
        if (!isAdded || generation != requestGeneration || completed) return
        OttLoginClient.poll(active) { result, error ->
            if (!isAdded || generation != requestGeneration || completed) return@poll
            qrPollErrorMessage(error)?.let {
                showError(it)
                return@poll
            }
            if (error != null) {
                schedulePoll(generation, 0); return@poll
            }
            when (result) {
                is OttLoginClient.PollResult.Waiting -> schedulePoll(generation, 0)
                is OttLoginClient.PollResult.Submitted -> validateAndFinish(active, result.payload)
                else -> Unit
            }
        }
    }

    /**
     * Checks the payload's ott field through OttIdManager; a blank value fails without that check.
     * The generation is captured after the switch to CHECKING, so the callbacks act only if the
     * user has not refreshed or left in the meantime.
     */
    private fun validateAndFinish(active: OttLoginClient.Session, payload: JSONObject) {
        val ott = payload.optString("ott").trim()
        if (ott.isBlank()) {
            showError(R.string.anyplayer2_qr_error)
            return
        }
        status.setText(R.string.anyplayer2_qr_checking)
        show(Stage.CHECKING)
        val generation = requestGeneration
        fun live() = isAdded && generation == requestGeneration
        // The zone is read here and applied in onDone; a blank zone is passed on as null.
        val zone = payload.optString("zone").trim()
        // Only the screen work of the callbacks below is bound to the generation check; onDone
        // writes the zone and server domain on the calling thread and only the screen work is
        // moved to the main thread.
        OttIdManager(ott, object : OttIdManager.IOttIdManagerCallback {
            override fun onDone(otherOtt: String?, domain: String?) {
                AnyPlayer2Time.setZoneId(zone.takeIf { it.isNotBlank() })
                Project.getProject().dbManager.setSettingsValue("server_updating_current", domain ?: "")
                onUi { if (live()) finishLogin(active, ott, restoreInWizard = true) }
            }

            override fun onExpired(otherOtt: String?) = onUi { if (live()) showError(R.string.anyplayer2_qr_expired) }
            override fun onNotExist(otherOtt: String?) = onUi { if (live()) showError(R.string.anyplayer2_qr_error) }
            override fun onFail(error: String?) = onUi { if (live()) showError(R.string.anyplayer2_qr_error) }
        }).checkOttId()
    }

    /**
     * Stores the confirmed identifier, starts the setup wizard and opens main.
     * [restoreInWizard] is passed on to [SetupWizard.begin].
     */
    internal fun finishLogin(active: OttLoginClient.Session, ott: String, restoreInWizard: Boolean) {
        // The identifier and first-launch flags are written before SetupWizard.begin and before
        // main opens.
        Utils.putBooleanPref("synchronization_flag", false)
        Utils.putStringPref("ott_id", ott)
        Project.getProject().logManager.createSysLog("OttId")
        SetupWizard.begin(restoreInWizard)
        Utils.setFirstLaunchDone(ott)
        Utils.putBooleanPref("user_settings_first_start_flag", true)
        // completed is set and session cleared before the session is completed and main opens, so
        // a later goBack or onDestroyView never cancels it.
        completed = true
        session = null
        OttLoginClient.complete(active) {}
        openMainActivity()
    }

    /** [message] is a string resource shown as the status text. */
    internal fun showError(message: Int) {
        // Switches to FAILED, which shows refresh, then moves focus as WizardFocus directs for
        // QR_FAILED.
        status.setText(message)
        show(Stage.FAILED); applyFocusRule()
    }

    /**
     * Leaves for the login choice screen. Bumping the generation first drops late create, poll and
     * validation callbacks, and the session is cancelled unless login already completed.
     */
    private fun goBack() {
        val active = session
        session = null
        requestGeneration += 1
        if (active != null && !completed) OttLoginClient.cancel(active)
        changeFragment(LoginChoiceFragment(), "LoginChoiceFragment")
    }

    /**
     * Visibility per stage: progress only while CREATING, timer only while WAITING, refresh only
     * when FAILED.
     */
    private fun show(next: Stage) {
        stage = next
        val waiting = next == Stage.WAITING
        progress.isVisible = next == Stage.CREATING
        timer.isVisible = waiting
        // The QR card is dimmed outside the creating and waiting stages.
        card.alpha = if (next == Stage.CREATING || waiting) 1f else dim()
        refresh.isVisible = next == Stage.FAILED
        // Back is always available — leaving QR is possible at any stage.
        back.isVisible = true
        render()
    }

    /**
     * Reapplies typefaces, status colours, button painting and the d-pad hint from the current
     * stage and focus; it is called after every stage change and every focus change.
     */
    private fun render() {
        val typeface = AnyPlayer2Theme.typeface(requireContext())
        title.setTypeface(typeface, Typeface.NORMAL)
        val isFailed = stage == Stage.FAILED
        // Status icon text is chosen per stage; FAILED also switches the icon and status text to
        // the error colour.
        statusIcon.text = when (stage) {
            Stage.WAITING, Stage.CREATING -> "progress_activity"
            Stage.CHECKING -> "mobile_2"
            else -> "warning"
        }
        statusIcon.setTextColor(if (isFailed) getColor(R.color.anyplayer2_error) else AnyPlayer2Theme.accent())
        status.setTextColor(if (isFailed) getColor(R.color.anyplayer2_error) else getColor(R.color.anyplayer2_text_tertiary))
        timer.setTypeface(typeface, Typeface.NORMAL)
        refresh.setTypeface(typeface, Typeface.BOLD)
        renderStepButton(refresh, refresh.hasFocus())
        back.setTypeface(typeface, Typeface.BOLD)
        renderStepButton(back, back.hasFocus())
        dpadHint.setTypeface(typeface, Typeface.BOLD)
        dpadHint.text = getStringUI(dpadHintRes())
    }

    private fun dpadHintRes(): Int = when (stage) {
        Stage.WAITING, Stage.CREATING -> R.string.anyplayer2_qr_dpad_wait
        Stage.CHECKING -> R.string.anyplayer2_qr_dpad_checking
        // When FAILED, the hint depends on whether back or refresh holds focus.
        Stage.FAILED -> if (back.hasFocus()) R.string.anyplayer2_qr_dpad_retry_back else R.string.anyplayer2_qr_dpad_retry
    }

    /**
     * A focused button gets the on-accent text colour and any other button gets the primary text
     * colour; AnyPlayer2ButtonSurface paints the surface from the focus state.
     */
    private fun renderStepButton(button: TextView, focused: Boolean) {
        button.background = AnyPlayer2ButtonSurface.paint(
            button.context,
            focused,
            getColor(R.color.anyplayer2_button_surface),
            getColor(R.color.anyplayer2_button_outline)
        )
        button.setTextColor(if (focused) AnyPlayer2Theme.onAccent() else getColor(R.color.anyplayer2_text_primary))
    }

    /**
     * A zero stroke gives a plain fill; any other value is passed, together with 1.0f, to the
     * stroked form of AnyPlayer2Focus.fill.
     */
    private fun rounded(color: Int, radiusDp: Int, stroke: Int = 0): GradientDrawable =
        if (stroke == 0) AnyPlayer2Focus.fill(requireContext(), radiusDp.toFloat(), color)
        else AnyPlayer2Focus.fill(requireContext(), radiusDp.toFloat(), color, stroke, 1.0f)

    /** Enables uniform auto-sizing between 75% of the design size and the size itself. */
    private fun autoShrink(view: TextView, sizePxRes: Int) {
        // Example: a 40 px design size auto-sizes between 30 and 40 px in 1 px steps; the lower
        // bound never drops below 1 px.
        val maxPx = resources.getDimensionPixelSize(sizePxRes)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            view,
            (maxPx * 0.75f).toInt().coerceAtLeast(1),
            maxPx,
            1,
            TypedValue.COMPLEX_UNIT_PX
        )
    }

    /** Dimming factor of the QR card outside the creating and waiting stages. */
    private fun dim(): Float {
        // Reads the resource's raw float value, not a converted dimension.
        val value = TypedValue()
        resources.getValue(R.dimen.anyplayer2_qr_dim, value, true)
        return value.float
    }

    private fun onUi(block: () -> Unit) {
        // Runs the block at once on the main thread, otherwise posts it to the main handler, where
        // onDestroyView can still drop it.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    /**
     * Renders the QR as a square sized to the image view's measured box. If the
     * view has not been laid out yet, posts once and retries instead of
     * rendering a 0px bitmap.
     */
    private fun showQr(url: String, generation: Int) {
        // A stale generation stops here, which also ends the layout retry loop once the session is
        // replaced.
        if (!isAdded || generation != requestGeneration) return
        // The smaller side keeps the square inside the box; a size of 0 means the view has not
        // been laid out yet.
        val size = minOf(image.width, image.height)
        if (size <= 0) {
            image.post { showQr(url, generation) }
            return
        }
        image.setImageBitmap(qrBitmap(url, size))
    }

    /**
     * Encodes the value at size by size with a 2-module quiet zone and UTF-8, then copies each
     * matrix cell to a black or white pixel.
     */
    private fun qrBitmap(value: String, size: Int): Bitmap {
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
        hints[EncodeHintType.MARGIN] = 2
        hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
        val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size, hints)
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bitmap ->
            for (y in 0 until size) for (x in 0 until size) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    /**
     * Builds a device label from manufacturer and model without repeating the brand, and caps it
     * at 80 characters.
     */
    private fun deviceName(): String {
        val brand = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val base = when {
            // Examples: brand "Brand", model "Brand Box" gives "Brand Box"; model "Box 4" gives
            // "Brand Box 4"; both blank gives "Android TV".
            brand.isBlank() -> model.ifBlank { "Android TV" }
            model.isBlank() -> brand
            model.startsWith(brand, ignoreCase = true) -> model
            else -> "$brand $model"
        }
        return base.take(80)
    }

    /**
     * Acts only on key-up; every other action returns false and is not consumed here.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_UP) return false
        return when (event.keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                goBack(); true
            }

            // Up or left always focuses back; down or right focuses refresh when it is visible and
            // back otherwise. Both paths re-render for the hint.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT -> {
                back.requestFocus(); render(); true
            }

            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                (if (refresh.isVisible) refresh else back).requestFocus(); render(); true
            }

            // Center or Enter clicks whichever view holds focus; the key is consumed even when
            // nothing has focus.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                requireActivity().currentFocus?.performClick(); true
            }

            else -> false
        }
    }

    /**
     * Pending handler work is removed first. The generation is then bumped so in-flight network
     * callbacks do nothing, and the session is cancelled unless login completed.
     */
    override fun onDestroyView() {
        pointer?.clear()
        pointer = null
        handler.removeCallbacksAndMessages(null)
        val active = session
        session = null
        requestGeneration += 1
        if (active != null && !completed) {
            OttLoginClient.cancel(active)
        }
        super.onDestroyView()
    }

    companion object {
        private const val POLL_MS = 2000L

        /** Smallest auto-size as a fraction of a label's declared size. */
        private const val SHRINK_FLOOR = 0.75f

        /**
         * Locales passed on to the QR login; any other app language falls back
         * to English.
         */
        private val SUPPORTED_LOCALES = setOf("ru", "en", "de", "lt", "lv", "et", "pl")
    }
}

/**
 * Maps a poll error to a message. A gone session reads as expired; null tells poll to keep
 * polling.
 */
internal fun qrPollErrorMessage(error: Exception?): Int? {
    return if (error is OttLoginClient.SessionGoneException) R.string.anyplayer2_qr_expired else null
}
