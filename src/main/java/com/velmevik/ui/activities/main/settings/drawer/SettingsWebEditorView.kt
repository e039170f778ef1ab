/*
 * Builds a full-screen settings panel for a pairing session. On non-touch layouts it shows a QR
 * code, along with a device code, a countdown, a status line, a change summary and open, renew and
 * back buttons. The constructor builds the view tree once and renders the CREATING phase. Callers
 * then push session snapshots through render, or a single URL through renderAccount. Both toggle
 * visibilities and share lastQr, so the QR bitmap is re-encoded only when its URL changes.
 * onMeasure switches the QR and instructions between side-by-side and stacked. After dispose,
 * rendering and button clicks do nothing.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.webeditor.WebEditorSourcesSession
import com.velmevik.ui.mobile.MobileUi
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Caps
import com.velmevik.ui.theme.AnyPlayer2Theme
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Locale

internal class SettingsWebEditorView(
    context: Context,
    onRenew: () -> Unit,
    onBack: () -> Unit,
    onOpen: () -> Unit,
) : FrameLayout(context) {
    /**
     * Phone-layer flag: it hides the QR, forces the stacked layout, allows the open button and
     * skips focus moves.
     */
    private val touch = MobileUi.isPhoneLayer(context)
    private val scroll = ScrollView(context).apply { isFillViewport = true }
    private val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Row that holds the QR and the instructions column; onMeasure picks its orientation on each
     * pass.
     */
    private val pair = LinearLayout(context)
    private val instructions = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    internal val qr = ImageView(context)
    internal val status = label(16f)
    internal val code = label(14f)
    internal val timer = label(14f)
    internal val summary = label(14f)
    /**
     * URL encoded in the current QR bitmap, or null when none is shown; it lets both render
     * methods skip re-encoding an unchanged URL.
     */
    private var lastQr: String? = null
    /**
     * Phase from the previous render call, so focus is moved only when the phase actually changes.
     */
    private var lastPhase: WebEditorSourcesSession.Phase? = null
    /**
     * Cleared by dispose; it gates render, renderAccount and every button click.
     */
    private var active = true
    internal val openButton: TextView
    internal val renewButton: TextView
    internal val backButton: TextView

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(Utils.getColor(R.color.anyplayer2_live_plate))
        body.setPadding(dp(20), dp(20), dp(20), dp(20))
        scroll.addView(body, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL))

        val title = label(24f).apply { text = IPTVApplication.getStringUI(R.string.niceplayer_web_editor_title) }
        body.addView(title)
        body.addView(label(18f).apply { text = IPTVApplication.getStringUI(R.string.niceplayer_web_editor_sources) })
        body.addView(pair, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
        qr.contentDescription = IPTVApplication.getStringUI(R.string.niceplayer_web_editor_tv_lead)
        qr.setBackgroundColor(0xffffffff.toInt())
        qr.setPadding(dp(8), dp(8), dp(8), dp(8))
        qr.scaleType = ImageView.ScaleType.FIT_CENTER
        pair.addView(qr, LinearLayout.LayoutParams(dp(190), dp(190)))
        pair.addView(instructions, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        instructions.addView(label(22f).apply {
            text = IPTVApplication.getStringUI(if (touch) R.string.niceplayer_web_editor_touch_lead else R.string.niceplayer_web_editor_tv_lead)
        })
        instructions.addView(label(14f).apply { text = IPTVApplication.getStringUI(R.string.niceplayer_web_editor_privacy) })
        instructions.addView(code)
        instructions.addView(timer)
        body.addView(status, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        body.addView(summary)
        // button() also appends each button to body, so the order of these three calls fixes their
        // on-screen order: open, renew, back.
        openButton = button(R.string.niceplayer_web_editor_open, onOpen)
        renewButton = button(R.string.niceplayer_web_editor_renew, onRenew)
        backButton = button(R.string.niceplayer_settings_back, onBack)
        AnyPlayer2Caps.apply(body)
        // Renders the CREATING phase right away, so the status text and button visibility are set
        // before the session delivers its first state.
        render(WebEditorSourcesSession.ViewState(WebEditorSourcesSession.Phase.CREATING))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // The content column is capped at 720dp and kept at least 1 pixel; for example, a screen
        // 1000dp wide gets a 720dp column.
        scroll.layoutParams.width = available.coerceAtLeast(1).coerceAtMost(dp(720))
        // QR and instructions sit side by side only on wide non-touch screens.
        val stacked = touch || available < dp(560)
        // The orientation is reassigned only when it differs from the current one.
        if (pair.orientation != if (stacked) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL) {
            pair.orientation = if (stacked) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        }
        val params = instructions.layoutParams as LinearLayout.LayoutParams
        val width = if (stacked) LayoutParams.MATCH_PARENT else 0
        val weight = if (stacked) 0f else 1f
        // The gap toward the QR exists only while the QR is visible: 24dp on the left beside it,
        // or 12dp above the instructions when stacked.
        val start = if (!stacked && qr.visibility == View.VISIBLE) dp(24) else 0
        val top = if (stacked && qr.visibility == View.VISIBLE) dp(12) else 0
        // New layout params are assigned only on a real change, because assigning layoutParams
        // requests another layout pass.
        if (params.width != width || params.weight != weight || params.leftMargin != start || params.topMargin != top) {
            instructions.layoutParams = LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT, weight).apply {
                leftMargin = start
                topMargin = top
            }
        }
        // The parent measure runs last, so the children are measured with the orientation and
        // params chosen above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun render(state: WebEditorSourcesSession.ViewState) {
        if (!active) return
        val phase = state.phase
        // Paired means a URL exists and the session has not failed or expired; the code and timer
        // are shown only in this case.
        val paired = state.pairingUrl != null &&
            phase != WebEditorSourcesSession.Phase.ERROR &&
            phase != WebEditorSourcesSession.Phase.EXPIRED
        // True only in RECEIVED; it hides the QR, open and renew, and shows the summary.
        val applied = phase == WebEditorSourcesSession.Phase.RECEIVED
        // While the session is busy, renew and open are hidden.
        val processing = phase == WebEditorSourcesSession.Phase.CREATING ||
            phase == WebEditorSourcesSession.Phase.APPLYING ||
            phase == WebEditorSourcesSession.Phase.CONFIRMING
        qr.visibility = if (touch || !paired || applied) View.GONE else View.VISIBLE
        // The QR is encoded only when it is shown and its URL differs from the one already drawn.
        if (qr.visibility == View.VISIBLE && lastQr != state.pairingUrl) {
            val side = dp(190)
            // The QR is encoded at the view's pixel size, with a 2-module margin and
            // error-correction level M.
            val bits = QRCodeWriter().encode(
                state.pairingUrl,
                BarcodeFormat.QR_CODE,
                side,
                side,
                mapOf(EncodeHintType.MARGIN to 2, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
            )
            val pixels = IntArray(side * side)
            // The bitmap is filled row by row: offset % side is the column (x) and offset / side
            // is the row (y). With side 380, offset 381 maps to x=1, y=1.
            for (offset in pixels.indices) pixels[offset] = if (bits[offset % side, offset / side]) 0xff000000.toInt() else 0xffffffff.toInt()
            qr.setImageBitmap(Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888))
            lastQr = state.pairingUrl
        } else if (!paired) {
            qr.setImageDrawable(null)
            lastQr = null
        }
        code.visibility = if (paired) View.VISIBLE else View.GONE
        timer.visibility = if (paired) View.VISIBLE else View.GONE
        code.text = IPTVApplication.getStringUI(R.string.niceplayer_web_editor_device_code, state.displayCode)
        // Seconds are shown as mm:ss, for example 125 becomes 02:05; Locale.ROOT keeps the digits
        // ASCII.
        val minutes = String.format(Locale.ROOT, "%02d:%02d", state.secondsRemaining / 60, state.secondsRemaining % 60)
        timer.text = IPTVApplication.getStringUI(R.string.niceplayer_web_editor_remaining, minutes)
        // The when covers every phase; RECEIVED and APPLYING share the applying text.
        status.text = IPTVApplication.getStringUI(when (phase) {
            WebEditorSourcesSession.Phase.CREATING -> R.string.niceplayer_web_editor_creating
            WebEditorSourcesSession.Phase.WAITING -> R.string.niceplayer_web_editor_waiting
            WebEditorSourcesSession.Phase.RECEIVED, WebEditorSourcesSession.Phase.APPLYING -> R.string.niceplayer_web_editor_applying
            WebEditorSourcesSession.Phase.CONFIRMING -> R.string.niceplayer_web_editor_confirming
            WebEditorSourcesSession.Phase.APPLIED -> R.string.niceplayer_web_editor_applied
            WebEditorSourcesSession.Phase.REJECTED -> R.string.niceplayer_web_editor_rejected
            WebEditorSourcesSession.Phase.ERROR -> R.string.niceplayer_web_editor_error
            WebEditorSourcesSession.Phase.EXPIRED -> R.string.niceplayer_web_editor_expired
        })
        // One line is added per changed area, joined by newlines; the library line chooses removal
        // text when libraryRemoved is set.
        summary.text = buildList {
            if (state.playlistChanges) add(IPTVApplication.getStringUI(R.string.niceplayer_web_editor_playlist_change))
            if (state.collectionChanges) add(IPTVApplication.getStringUI(R.string.niceplayer_web_editor_collection_change))
            if (state.libraryChanges) add(IPTVApplication.getStringUI(if (state.libraryRemoved) R.string.niceplayer_web_editor_library_remove else R.string.niceplayer_web_editor_library_change))
        }.joinToString("\n")
        summary.visibility = if (applied) View.VISIBLE else View.GONE
        openButton.visibility = if (touch && paired && !applied && !processing) View.VISIBLE else View.GONE
        // Renew stays available in every idle or final phase, including ERROR, EXPIRED and
        // REJECTED.
        renewButton.visibility = if (processing || applied) View.GONE else View.VISIBLE
        AnyPlayer2Caps.apply(body)
        // On non-touch layouts, focus moves once per phase change: to renew after ERROR or EXPIRED
        // so the user can restart, otherwise to back.
        if (!touch && phase != lastPhase) {
            (if (phase == WebEditorSourcesSession.Phase.ERROR || phase == WebEditorSourcesSession.Phase.EXPIRED) renewButton else backButton).requestFocus()
        }
        lastPhase = phase
    }

    /**
     * Reuses the QR panel for a single URL, with no code, timer, summary or renew. lastPhase is
     * left unchanged, and lastQr is shared with render, so an equal URL is not encoded again.
     */
    fun renderAccount(url: String) {
        if (!active) return
        qr.visibility = if (touch) View.GONE else View.VISIBLE
        if (!touch && lastQr != url) {
            val side = dp(190)
            val bits = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, side, side,
                mapOf(EncodeHintType.MARGIN to 2, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M))
            val pixels = IntArray(side * side)
            for (offset in pixels.indices) pixels[offset] = if (bits[offset % side, offset / side]) 0xff000000.toInt() else 0xffffffff.toInt()
            qr.setImageBitmap(Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888))
            lastQr = url
        }
        code.visibility = View.GONE
        timer.visibility = View.GONE
        summary.visibility = View.GONE
        renewButton.visibility = View.GONE
        openButton.visibility = if (touch) View.VISIBLE else View.GONE
        status.text = IPTVApplication.getStringUI(R.string.niceplayer_account_editor_lead)
        AnyPlayer2Caps.apply(body)
        if (!touch) backButton.requestFocus()
    }

    /**
     * Disables the view for good; nothing sets active back to true. It also releases the QR
     * bitmap.
     */
    fun dispose() {
        active = false
        qr.setImageDrawable(null)
        lastQr = null
    }

    /**
     * Creates a text view in the theme typeface and primary colour, with 6dp vertical padding; it
     * does not attach the view.
     */
    private fun label(size: Float) = TextView(context).apply {
        textSize = size
        typeface = AnyPlayer2Theme.typeface(context)
        setTextColor(Utils.getColor(R.color.anyplayer2_text_primary))
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun button(id: Int, action: () -> Unit) = label(16f).apply {
        text = IPTVApplication.getStringUI(id)
        minHeight = dp(48)
        gravity = Gravity.CENTER
        isFocusable = true
        // Repaints the background surface and text colour to match the focus state; it runs once
        // on creation and on every focus change.
        fun paint(focused: Boolean) {
            background = AnyPlayer2ButtonSurface.paint(
                context,
                focused,
                Utils.getColor(R.color.anyplayer2_button_surface),
                Utils.getColor(R.color.anyplayer2_button_outline),
            )
            setTextColor(if (focused) AnyPlayer2Theme.onAccent() else Utils.getColor(R.color.anyplayer2_text_primary))
        }
        paint(false)
        setOnFocusChangeListener { _, focused -> paint(focused) }
        // Clicks that arrive after dispose are dropped.
        setOnClickListener { if (active) action() }
        body.addView(this, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example, 190dp at density 2.625
     * gives 499.25 + 0.5, truncated to 499.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
