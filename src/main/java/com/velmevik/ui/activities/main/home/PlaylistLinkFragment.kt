/*
 * Drives the playlist-link onboarding step, where the user types or pastes a playlist link and an
 * optional library link with the on-screen keyboard, submits them, and waits for the channel
 * import. A three-value stage (input, loading, error) decides which views are shown and what the
 * primary button does, while an integer activeUI records which control has D-pad or pointer focus;
 * every render reads both. Submitting stages the links in a PlaylistQrTransaction, then asks
 * ChannelsManager to fetch channels. The callback returns to the UI thread and is dropped unless
 * its captured generation still matches fetchGeneration. Back, cancel, destroy and a new submit
 * all bump that counter, so stale results are ignored.
 */
package com.velmevik.ui.activities.main.home

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.playlist.PlaylistQrTransaction
import com.velmevik.main.playlist.PlaylistSource
import com.velmevik.main.playlist.PlaylistSourcePolicy
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.base.TextEntryScreen
import com.velmevik.ui.activities.main.settings.TimeZoneFragment
import com.velmevik.ui.activities.main.setup.niceplayer.NicePlayerPostImportRoute
import com.velmevik.ui.activities.main.setup.niceplayer.NicePlayerTvPostImportFragment
import com.velmevik.ui.controls.edittext.TVEditText
import com.velmevik.ui.controls.keyboard.DrawnKeyboardView
import com.velmevik.ui.mobile.MobileUi
import com.velmevik.ui.mobile.niceplayer.auxiliary.MobileNicePlayerAuxiliaryFragment
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Cursor
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Onboarding screen where the user enters a playlist link and an optional library
 * link with the drawn keyboard, then imports the channels.
 */
class PlaylistLinkFragment : BaseFragment(), OnboardingSurface, TextEntryScreen {

    /**
     * INPUT keeps the fields and keyboard active; LOADING and ERROR dim them, show the status row
     * and turn the primary button into cancel or retry.
     */
    private enum class Stage { INPUT, LOADING, ERROR }

    private lateinit var stepTv: TextView
    private lateinit var brandTv: TextView
    private lateinit var titleTv: TextView
    private lateinit var linkBox: FrameLayout
    private lateinit var linkEt: TVEditText
    private lateinit var linkPaste: TextView
    private lateinit var libraryBox: FrameLayout
    private lateinit var libraryEt: TVEditText
    private lateinit var libraryPaste: TextView
    private lateinit var keyboardView: DrawnKeyboardView
    private lateinit var timeCard: LinearLayout
    private lateinit var timeLabel: TextView
    private lateinit var timeValue: TextView
    private lateinit var timeBtn: TextView
    private lateinit var hintTitle: TextView
    private lateinit var hintText: TextView
    private lateinit var libraryNote: TextView
    private lateinit var statusRow: LinearLayout
    private lateinit var statusIcon: TextView
    private lateinit var statusText: TextView
    private lateinit var progress: FrameLayout
    private lateinit var progressFill: View
    private lateinit var errorNote: TextView
    private lateinit var backBtn: TextView
    private lateinit var primaryBtn: TextView
    private lateinit var dpadHintTv: TextView
    private var pointer: AnyPlayer2PointerBridge? = null
    /**
     * Holds the current import transaction; cancelStagedImport resets it before each new begin, so
     * one submit's staging does not outlive the next.
     */
    private val stagedImport = PlaylistQrTransaction()

    private var stage = Stage.INPUT
    /**
     * Holds LINK_UI through PRIMARY_UI (1 to 7) for ordinary controls, or KEY_UI plus a key index
     * for a keyboard key; for example, key 5 is stored as 105.
     */
    private var activeUI = LINK_UI
    /**
     * The field that keyboard keys type into; null falls back to linkEt via typingInto.
     */
    private var typingField: TVEditText? = null
    /**
     * Set when the field's own listener has already moved focus on a down key, so dispatchKeyEvent
     * skips that key's release instead of moving a second time.
     */
    private var downKeyConsumed = false
    /**
     * Drafts keep typed text while the fragment instance outlives its view, and they take priority
     * over the stored PlaylistSource values when the view is rebuilt.
     */
    private var draftLink: String? = null
    private var draftLibrary: String? = null

    /**
     * Id of the in-flight ChannelsManager request; 0 means none is pending, and cancelStagedImport
     * only cancels a non-zero id.
     */
    private var channelRequestId: Long = 0L
    /**
     * Each submit captures this value, and any later bump makes that submit's callback return
     * early.
     */
    private var fetchGeneration = 0

    override fun isOnboardingSurface(): Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_playlist_link, container, false)

    /**
     * Binds every view first, because setupFields, showTimeState, focusLink and render all read
     * these lateinit fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setWindowFlagNoLimits()
        stepTv = view.findViewById(R.id.setupHeaderStep)
        brandTv = view.findViewById(R.id.setupHeaderBrand)
        titleTv = view.findViewById(R.id.setupHeaderTitle)
        linkBox = view.findViewById(R.id.playlistLinkFieldBox)
        linkEt = view.findViewById(R.id.playlistLinkEt)
        linkPaste = view.findViewById(R.id.playlistLinkPaste)
        libraryBox = view.findViewById(R.id.playlistLibraryFieldBox)
        libraryEt = view.findViewById(R.id.playlistLibraryEt)
        libraryPaste = view.findViewById(R.id.playlistLibraryPaste)
        keyboardView = view.findViewById(R.id.playlistLinkKeyboard)
        timeCard = view.findViewById(R.id.playlistLinkTimeCard)
        timeLabel = view.findViewById(R.id.playlistLinkTimeLabel)
        timeValue = view.findViewById(R.id.playlistLinkTimeValue)
        timeBtn = view.findViewById(R.id.playlistLinkTimeBtn)
        hintTitle = view.findViewById(R.id.playlistLinkHintTitle)
        hintText = view.findViewById(R.id.playlistLinkHintText)
        libraryNote = view.findViewById(R.id.playlistLinkLibraryNote)
        statusRow = view.findViewById(R.id.playlistLinkStatusRow)
        statusIcon = view.findViewById(R.id.playlistLinkStatusIcon)
        statusText = view.findViewById(R.id.playlistLinkStatusText)
        progress = view.findViewById(R.id.playlistLinkProgress)
        progressFill = view.findViewById(R.id.playlistLinkProgressFill)
        errorNote = view.findViewById(R.id.playlistLinkErrorNote)
        backBtn = view.findViewById(R.id.playlistLinkBackBtn)
        primaryBtn = view.findViewById(R.id.playlistLinkPrimaryBtn)
        dpadHintTv = view.findViewById(R.id.dpadHintTv_PlaylistLinkFrag)

        NicePlayerWizardBrand.install(view)
        titleTv.text = getStringUI(R.string.anyplayer2_playlist_login_link_title)
        stepTv.text = OnboardingSteps.label(OnboardingSteps.Screen.LOGIN_LINK)
        setupFields()
        // A draft saved by onDestroyView or openTimeSettings wins over the persisted link.
        linkEt.setText(draftLink ?: PlaylistSource.link())
        libraryEt.setText(draftLibrary ?: PlaylistSource.libraryLink())
        backBtn.setOnClickListener { goBack() }
        primaryBtn.setOnClickListener { onPrimary() }
        timeBtn.setOnClickListener { openTimeSettings() }
        showTimeState()
        focusLink()
        renderBrand()
        show(Stage.INPUT)
        // Binding comes last because it reads keyboardView.size() and keys() after setupFields has
        // set the key set.
        bindPointer()
    }

    /**
     * Refreshes the time card on return from the time-zone screen, which openTimeSettings opens.
     */
    override fun onResume() {
        super.onResume()
        showTimeState()
        render()
    }

    /**
     * Saves the drafts before the view goes away, then bumps the generation and cancels any staged
     * import so a pending fetch cannot touch this view.
     */
    override fun onDestroyView() {
        draftLink = linkEt.text.toString()
        draftLibrary = libraryEt.text.toString()
        fetchGeneration++
        cancelStagedImport()
        pointer?.clear()
        pointer = null
        super.onDestroyView()
    }

    /**
     * Both fields turn off the system keyboard and share one listener, so down, back and search
     * act the same from either field.
     */
    private fun setupFields() {
        keyboardView.setTightRowKeys(DrawnKeyboardView.WIZARD_KEYS)
        for (field in listOf(linkEt, libraryEt)) {
            field.setSystemKeyboardAllowed(false)
            field.setListener(object : TVEditText.TVEditTextListener {
                // Moves immediately on the field's down key and records that it did so, so the
                // later release seen by dispatchKeyEvent is not applied again.
                override fun onDownKey() {
                    downKeyConsumed = true
                    moveDown()
                }
                override fun onBackKey() = goBack()
                override fun onSearchKey() = onPrimary()
            })
        }
    }

    /**
     * Applies the stage to the views. Outside INPUT the fields and keyboard fade to DIM alpha and
     * focus jumps to the primary button; in INPUT the screen is just re-rendered.
     */
    private fun show(next: Stage) {
        stage = next
        val input = stage == Stage.INPUT
        val dim = if (input) 1f else DIM
        linkBox.alpha = dim
        libraryBox.alpha = dim
        keyboardView.alpha = dim
        hintTitle.visibility = if (input) View.VISIBLE else View.GONE
        hintText.visibility = if (input) View.VISIBLE else View.GONE
        libraryNote.visibility = if (input) View.VISIBLE else View.GONE
        statusRow.visibility = if (input) View.GONE else View.VISIBLE
        progress.visibility = if (stage == Stage.LOADING) View.VISIBLE else View.GONE
        // The fill width depends on the measured bar width, so size it after layout.
        if (stage == Stage.LOADING) {
            progress.post { if (isAdded) renderProgressWidth() }
        }
        errorNote.visibility = if (stage == Stage.ERROR) View.VISIBLE else View.GONE
        backBtn.visibility = if (stage == Stage.LOADING) View.GONE else View.VISIBLE
        val actionRes = when (stage) {
            Stage.INPUT -> R.string.anyplayer2_playlist_login_add
            Stage.LOADING -> R.string.anyplayer2_playlist_login_cancel
            Stage.ERROR -> R.string.anyplayer2_playlist_login_retry
        }
        primaryBtn.text = getStringUI(actionRes)
        // focusPrimary already renders, so only the INPUT branch calls render directly.
        if (!input) focusPrimary() else render()
    }

    /**
     * The primary button cancels while loading; in input or error it submits, so retry is the same
     * as a fresh submit.
     */
    private fun onPrimary() {
        when (stage) {
            Stage.LOADING -> cancelFetch()
            else -> submit()
        }
    }

    /**
     * Rejects a link that fails the policy check before touching any staged state. The library
     * link is normalised but not validated, and an empty library passes through.
     */
    private fun submit() {
        val link = PlaylistSourcePolicy.normaliseLink(linkEt.text.toString())
        if (!PlaylistSourcePolicy.acceptsLink(link)) {
            showError(R.string.anyplayer2_playlist_login_error_title, R.string.anyplayer2_playlist_login_error_note)
            return
        }
        val library = PlaylistSourcePolicy.normaliseLink(libraryEt.text.toString())
        // Drops any earlier request and transaction before beginning a new one; a null staging
        // result leaves the screen unchanged in its current stage.
        cancelStagedImport()
        val transaction = stagedImport.begin()
        val staged = stagedImport.stageLink(transaction, link, library, "") ?: return

        // Captures this submit's generation; for example, if submit sets it to 3 and the user
        // cancels (making 4), the late callback sees 3 != 4 and does nothing.
        fetchGeneration++
        val generation = fetchGeneration
        statusText.setText(R.string.anyplayer2_playlist_login_loading)
        show(Stage.LOADING)
        channelRequestId = ChannelsManager.shared().fetchChannels(
            staged.source,
            stagedImport.commitAction(transaction)
        ) { result ->
            activity?.runOnUiThread {
                // Also guards against the fragment being detached, since the callback may arrive
                // after the view is gone.
                if (!isAdded || generation != fetchGeneration) return@runOnUiThread
                // The import counts as failed unless the fetch succeeded, the transaction was
                // committed and ChannelsManager now holds at least one channel; showEmptyOrError
                // then picks the message.
                if (!result.success || !stagedImport.wasCommitted(transaction) ||
                    ChannelsManager.shared().channels.isEmpty()
                ) {
                    showEmptyOrError()
                } else {
                    // A null route returns without navigating, leaving the loading state shown.
                    val route = NicePlayerPostImportRoute.fromCurrentCommit(
                        stagedImport.wasCommitted(transaction),
                        staged.library
                    ) ?: return@runOnUiThread
                    changeFragment(
                        NicePlayerTvPostImportFragment.newInstance(
                            route.importAccepted,
                            route.libraryConfigured
                        ),
                        "NicePlayerTvPostImportFragment"
                    )
                }
            }
        }
    }

    /**
     * Distinguishes an empty channel list from other failures by re-reading ChannelsManager, so a
     * successful fetch that yields no channels gets the empty message.
     */
    private fun showEmptyOrError() {
        val empty = ChannelsManager.shared().channels.isEmpty()
        L.log(LOG_TAG, "showEmptyOrError(): empty = $empty", "Channels")
        if (empty) showError(R.string.anyplayer2_playlist_login_empty_title, R.string.anyplayer2_playlist_login_empty_note)
        else showError(R.string.anyplayer2_playlist_login_error_title, R.string.anyplayer2_playlist_login_error_note)
    }

    private fun showError(title: Int, note: Int) {
        statusText.setText(title)
        errorNote.setText(note)
        show(Stage.ERROR)
    }

    /**
     * Bumps the generation first so an in-flight callback is ignored, then cancels the request and
     * returns focus to the link field.
     */
    private fun cancelFetch() {
        fetchGeneration++
        cancelStagedImport()
        show(Stage.INPUT)
        focusLink()
    }

    /**
     * Safe to call repeatedly: the id is reset to 0 after cancelling, so a second call only
     * cancels the transaction again.
     */
    private fun cancelStagedImport() {
        if (channelRequestId != 0L) ChannelsManager.shared().cancelFetch(channelRequestId)
        channelRequestId = 0L
        stagedImport.cancel()
    }

    /**
     * Pasted text is normalised with the same policy used on submit, and the cursor is moved to
     * the end; an empty clipboard leaves the field untouched.
     */
    private fun paste(field: TVEditText) {
        val value = clipboardText()
        if (value.isEmpty()) return
        field.setText(PlaylistSourcePolicy.normaliseLink(value))
        field.setSelection(field.text.length)
        render()
    }

    /**
     * Returns an empty string when there is no clipboard service, no primary clip or no items.
     * Only the first item is read, and coerceToText turns non-text items into text.
     */
    private fun clipboardText(): String {
        val manager = clipboard() ?: return ""
        val clip = manager.primaryClip ?: return ""
        if (clip.itemCount == 0) return ""
        return clip.getItemAt(0)?.coerceToText(requireContext())?.toString().orEmpty()
    }

    /**
     * Checks only the clip description's MIME types, plain text or HTML, without reading the
     * content; renderPaste uses the result to dim the paste icons.
     */
    private fun clipboardHasText(): Boolean {
        val clip = clipboard() ?: return false
        if (!clip.hasPrimaryClip()) return false
        val desc = clip.primaryClipDescription ?: return false
        return desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
            desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)
    }

    private fun clipboard(): ClipboardManager? =
        context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

    /**
     * Repaints every control from stage and activeUI, so any change to either must be followed by
     * a render for the screen to match.
     */
    private fun render() {
        val accent = AnyPlayer2Theme.accent()
        val type = AnyPlayer2Theme.typeface(requireContext())
        titleTv.setTypeface(type, Typeface.NORMAL)
        linkEt.setTypeface(type)
        libraryEt.setTypeface(type)
        // A field is outlined as active when it has focus itself, or when a keyboard key has focus
        // and that field is the typing target.
        renderField(linkEt, activeUI == LINK_UI || (activeUI >= KEY_UI && typingInto() === linkEt))
        renderField(libraryEt, activeUI == LIBRARY_UI || (activeUI >= KEY_UI && typingInto() === libraryEt))
        AnyPlayer2Cursor.apply(linkEt)
        AnyPlayer2Cursor.apply(libraryEt)
        renderPaste(linkPaste, activeUI == LINK_PASTE_UI)
        renderPaste(libraryPaste, activeUI == LIBRARY_PASTE_UI)
        keyboardView.background = rounded(
            16f, getColor(R.color.anyplayer2_surface_1), getColor(R.color.anyplayer2_outline_subtle)
        )
        // Passes the key index (activeUI minus KEY_UI), or -1 when no key has focus; for example,
        // activeUI 103 highlights key 3.
        keyboardView.renderKeys(if (activeUI >= KEY_UI) activeUI - KEY_UI else -1)
        timeCard.background = rounded(14f, getColor(R.color.anyplayer2_surface_1), 0)
        timeCard.clipToOutline = true
        timeBtn.setTypeface(type, Typeface.BOLD)
        timeBtn.background = rounded(9f, getColor(R.color.anyplayer2_surface_2),
            if (activeUI == TIME_UI) accent else getColor(R.color.anyplayer2_outline))
        timeLabel.setTypeface(type, Typeface.NORMAL)
        statusIcon.text = if (stage == Stage.ERROR) "warning" else "progress_activity"
        statusIcon.setTextColor(if (stage == Stage.ERROR) getColor(R.color.anyplayer2_error) else accent)
        statusText.setTextColor(if (stage == Stage.ERROR) getColor(R.color.anyplayer2_error) else getColor(R.color.anyplayer2_text_tertiary))
        progress.background = rounded(2f, getColor(R.color.anyplayer2_surface_2), 0)
        progressFill.background = rounded(2f, accent, 0)
        backBtn.setTypeface(type, Typeface.BOLD); renderStepButton(backBtn, activeUI == BACK_UI)
        primaryBtn.setTypeface(type, Typeface.BOLD); renderStepButton(primaryBtn, activeUI == PRIMARY_UI)
        dpadHintTv.setTypeface(type, Typeface.BOLD); dpadHintTv.text = getStringUI(dpadHint())
    }

    /**
     * Sets the fill to PROGRESS_SHARE of the bar's measured width; a 500 px bar gets a fill of
     * round(500 × 0.42) = 210 px.
     */
    private fun renderProgressWidth() {
        progressFill.layoutParams = progressFill.layoutParams.also {
            it.width = Math.round(progress.width * PROGRESS_SHARE)
        }
    }

    private fun renderField(field: TVEditText, typing: Boolean) {
        field.background = rounded(12f, getColor(R.color.anyplayer2_surface_1),
            getColor(if (typing) R.color.anyplayer2_text_primary else R.color.anyplayer2_outline))
    }

    /**
     * Focus sets the colour, while clipboard state sets the alpha, so a focused icon can still
     * appear dimmed when there is nothing to paste.
     */
    private fun renderPaste(icon: TextView, focused: Boolean) {
        val enabled = clipboardHasText()
        icon.setTextColor(if (focused) AnyPlayer2Theme.accent() else getColor(R.color.anyplayer2_text_secondary))
        icon.alpha = if (enabled) 1f else DIM
    }

    private fun renderStepButton(button: TextView, focused: Boolean) {
        button.background = AnyPlayer2ButtonSurface.paint(
            button.context, focused,
            getColor(R.color.anyplayer2_button_surface), getColor(R.color.anyplayer2_button_outline)
        )
        button.setTextColor(if (focused) AnyPlayer2Theme.onAccent() else getColor(R.color.anyplayer2_text_primary))
    }

    /**
     * Colours only the first occurrence of the marker character in the brand string with the
     * accent; if the string has none, it is shown unstyled.
     */
    private fun renderBrand() {
        val mark = SpannableString(getStringUI(R.string.anyplayer2_brand_mark))
        mark.indexOf('\u25b6')
            .takeIf { it >= 0 }?.let {
                mark.setSpan(
                    ForegroundColorSpan(AnyPlayer2Theme.accent()),
                    it,
                    it + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        brandTv.text = mark
        brandTv.setTypeface(AnyPlayer2Theme.typeface(requireContext()), Typeface.NORMAL)
    }

    private fun showTimeState() {
        val offset = AnyPlayer2Time.zoneIndex()
        // Zone name first, followed by its UTC offset.
        timeValue.text = "${AnyPlayer2Time.zoneLabel(offset)} · ${AnyPlayer2Time.utcLabel(AnyPlayer2Time.zone())}"
        timeValue.setTextColor(getColor(R.color.anyplayer2_text_secondary))
    }

    /**
     * Busy stages take priority over focus when choosing the hint, and any key index, being at
     * least KEY_UI, selects the key hint.
     */
    private fun dpadHint(): Int = when {
        stage == Stage.LOADING -> R.string.anyplayer2_setup_restore_dpad_wait
        stage == Stage.ERROR -> R.string.anyplayer2_loading_dpad_error
        activeUI >= KEY_UI -> R.string.anyplayer2_manual_login_dpad_key
        activeUI == TIME_UI -> R.string.anyplayer2_manual_login_dpad_change
        activeUI == BACK_UI -> R.string.anyplayer2_manual_login_dpad_back
        activeUI == PRIMARY_UI -> R.string.anyplayer2_manual_login_dpad_back
        else -> R.string.anyplayer2_manual_login_dpad_field
    }

    /**
     * A stroke colour of 0 means no outline is drawn; otherwise a 1-width outline in that colour
     * is added.
     */
    private fun rounded(radiusDp: Float, fill: Int, stroke: Int): GradientDrawable =
        if (stroke == 0) AnyPlayer2Focus.fill(requireContext(), radiusDp, fill)
        else AnyPlayer2Focus.fill(requireContext(), radiusDp, fill, stroke, 1f)

    /**
     * Clears the previous bridge before building a new one so stale views are not left bound. Keys
     * are bound by index, so hovering key i sets activeUI to KEY_UI + i.
     */
    private fun bindPointer() {
        pointer?.clear()
        pointer = AnyPlayer2PointerBridge(pointerRoot()).apply {
            bind(linkEt, null, { focusLink() })
            bind(libraryEt, null, { focusLibrary() })
            bind(linkPaste, { hover(LINK_PASTE_UI) }, { paste(linkEt) })
            bind(libraryPaste, { hover(LIBRARY_PASTE_UI) }, { paste(libraryEt) })
            bind(timeBtn, { hover(TIME_UI) }, { openTimeSettings() })
            bind(backBtn, { hover(BACK_UI) }, { goBack() })
            bind(primaryBtn, { hover(PRIMARY_UI) }, { onPrimary() })
            for (index in 0 until keyboardView.size()) {
                bind(keyboardView.keys()[index], { hover(KEY_UI + index) }, { onKey(index) })
            }
        }
    }

    /**
     * Ignores repeat hovers on the same control to avoid redundant renders, and drops text focus
     * from whichever field is not the target.
     */
    private fun hover(target: Int) {
        if (activeUI == target) return
        activeUI = target
        if (target != LINK_UI) linkEt.clearFocus()
        if (target != LIBRARY_UI) libraryEt.clearFocus()
        render()
    }

    private fun typingInto(): TVEditText = typingField ?: linkEt
    private fun onKey(index: Int) {
        if ("\u2713" == keyboardView.keyAt(index)) submit()
        else {
            val editor = typingInto()
            if (keyboardView.apply(index, editor.text)) {
                // Resets focus to the first key when the previous index no longer exists in the
                // new key set.
                if (activeUI - KEY_UI >= keyboardView.size()) activeUI = KEY_UI
                bindPointer()
            }
            render()
        }
    }

    /**
     * Choosing a field also makes it the keyboard's typing target, which stays in place while
     * focus moves over the keys.
     */
    private fun focusLink() { activeUI = LINK_UI; typingField = linkEt; libraryEt.clearFocus(); linkEt.requestFocus(); render() }
    private fun focusLibrary() { activeUI = LIBRARY_UI; typingField = libraryEt; linkEt.clearFocus(); libraryEt.requestFocus(); render() }
    /**
     * Does nothing if the keyboard reports no focusable key; otherwise it keeps text focus on the
     * typing field so the cursor stays visible.
     */
    private fun focusKeyboard() {
        val first = keyboardView.firstFocusable().takeIf { it >= 0 } ?: return
        activeUI = KEY_UI + first; typingInto().requestFocus(); render()
    }
    /**
     * Scans the last row from right to left and focuses its rightmost focusable key; with a last
     * row starting at 20 with 6 keys, indices 25 down to 20 are checked.
     */
    private fun focusKeyboardBottom() {
        val rows = keyboardView.rowCount().takeIf { it > 0 } ?: return
        val rowStart = keyboardView.rowStarts()[rows - 1]
        val count = keyboardView.rowSizes()[rows - 1]
        for (index in rowStart + count - 1 downTo rowStart) {
            if (keyboardView.focusable(index)) {
                activeUI = KEY_UI + index
                typingInto().requestFocus()
                render()
                return
            }
        }
    }
    private fun focusBack() { activeUI = BACK_UI; linkEt.clearFocus(); libraryEt.clearFocus(); backBtn.requestFocus(); render() }
    private fun focusPrimary() { activeUI = PRIMARY_UI; linkEt.clearFocus(); libraryEt.clearFocus(); primaryBtn.requestFocus(); render() }

    /**
     * A negative neighbour means the move leaves the keyboard; a sideways exit (dy of 0) is
     * ignored and focus stays put.
     */
    private fun moveKey(dx: Int, dy: Int) {
        val index = activeUI - KEY_UI
        val next = keyboardView.neighbour(index, dx, dy)
        if (next < 0) {
            // Leaving the keyboard: up goes to the library field, down to the back button.
            if (dy < 0) focusLibrary() else if (dy > 0) focusBack()
            return
        }
        activeUI = KEY_UI + next; render()
    }

    /**
     * Down from the time card or the buttons does nothing.
     */
    private fun moveDown() {
        if (activeUI >= KEY_UI) moveKey(0, 1)
        else when (activeUI) {
            LINK_UI -> focusLibrary()
            LINK_PASTE_UI -> hover(LIBRARY_PASTE_UI)
            LIBRARY_UI, LIBRARY_PASTE_UI -> focusKeyboard()
        }
    }

    /**
     * Only D-pad, enter, back and escape are taken; other keys go unhandled. Handled keys are
     * consumed on press but act only on release, and back or escape in INPUT stage leaves the
     * screen.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        if (!handled(code)) return false
        if (event.action != KeyEvent.ACTION_UP) return true
        // While loading or showing an error, arrows are swallowed and only select, back and escape
        // act.
        if (stage != Stage.INPUT) return dispatchBusyKey(code)
        when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> when {
                activeUI >= KEY_UI -> moveKey(0, -1)
                activeUI == BACK_UI || activeUI == PRIMARY_UI -> focusKeyboardBottom()
                activeUI == LIBRARY_UI -> focusLink()
                activeUI == LIBRARY_PASTE_UI -> hover(LINK_PASTE_UI)
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> when {
                // Clears the flag set by the field listener so only this one release is skipped.
                downKeyConsumed -> downKeyConsumed = false
                else -> moveDown()
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> when {
                activeUI >= KEY_UI -> moveKey(-1, 0)
                activeUI == PRIMARY_UI -> focusBack()
                activeUI == LINK_PASTE_UI -> focusLink()
                activeUI == LIBRARY_PASTE_UI -> focusLibrary()
                activeUI == TIME_UI -> focusLink()
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> when {
                activeUI >= KEY_UI -> moveKey(1, 0)
                activeUI == BACK_UI -> focusPrimary()
                activeUI == LINK_UI -> hover(LINK_PASTE_UI)
                activeUI == LIBRARY_UI -> hover(LIBRARY_PASTE_UI)
                activeUI == LINK_PASTE_UI || activeUI == LIBRARY_PASTE_UI -> hover(TIME_UI)
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> when {
                activeUI >= KEY_UI -> onKey(activeUI - KEY_UI)
                activeUI == LINK_UI || activeUI == LIBRARY_UI -> focusKeyboard()
                activeUI == LINK_PASTE_UI -> paste(linkEt)
                activeUI == LIBRARY_PASTE_UI -> paste(libraryEt)
                activeUI == TIME_UI -> openTimeSettings()
                activeUI == BACK_UI -> goBack()
                activeUI == PRIMARY_UI -> onPrimary()
            }
            else -> goBack()
        }
        return true
    }

    /**
     * Back while loading cancels the fetch and stays on the screen; back from the error stage
     * leaves it.
     */
    private fun dispatchBusyKey(code: Int): Boolean {
        when (code) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> onPrimary()
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> if (stage == Stage.LOADING) cancelFetch() else goBack()
        }
        return true
    }

    /**
     * Bumps the generation so a pending fetch result cannot navigate after the user has left.
     */
    private fun goBack() {
        fetchGeneration++
        linkEt.clearFocus(); libraryEt.clearFocus()
        changeFragment(PlaylistChoiceFragment(), "PlaylistChoiceFragment")
    }

    /**
     * Saves the drafts before leaving so the text comes back when this fragment's view is rebuilt;
     * phone layouts open the auxiliary time screen instead of TimeZoneFragment.
     */
    private fun openTimeSettings() {
        draftLink = linkEt.text.toString()
        draftLibrary = libraryEt.text.toString()
        linkEt.clearFocus(); libraryEt.clearFocus()
        if (MobileUi.isPhoneLayer(context)) changeFragment(MobileNicePlayerAuxiliaryFragment.newTimeInstance(), "MobileNicePlayerAuxiliaryFragment")
        else changeFragment(TimeZoneFragment(), "TimeZoneFragment")
    }

    companion object {
        private const val LOG_TAG = "PlaylistLink"
        private const val LINK_UI = 1
        private const val LINK_PASTE_UI = 2
        private const val LIBRARY_UI = 3
        private const val LIBRARY_PASTE_UI = 4
        private const val TIME_UI = 5
        private const val BACK_UI = 6
        private const val PRIMARY_UI = 7
        /**
         * Key indices are offset from 100 so that one comparison, activeUI >= KEY_UI, tells keys
         * apart from the seven ordinary controls.
         */
        private const val KEY_UI = 100
        /**
         * Alpha used for faded fields and keyboard outside INPUT, and for paste icons when the
         * clipboard has no text.
         */
        private const val DIM = 0.38f
        /**
         * Fraction of the progress bar width that the fill takes while loading.
         */
        private const val PROGRESS_SHARE = 0.42f

        /**
         * The set of keys dispatchKeyEvent consumes; all other key codes return false from it.
         */
        private fun handled(code: Int) = code == KeyEvent.KEYCODE_DPAD_UP ||
            code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_LEFT ||
            code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_CENTER ||
            code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_BACK ||
            code == KeyEvent.KEYCODE_ESCAPE
    }
}
