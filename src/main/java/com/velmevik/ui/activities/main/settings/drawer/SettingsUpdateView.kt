/*
 * Builds the settings-drawer page for app updates and rebuilds it from immutable controller
 * snapshots. The controller pushes snapshots through onUpdateChanged, and render turns each one
 * into a repaint key that also covers the "checked today" flag, theme, locale and motion settings.
 * Paint then tears the views down and rebuilds them only when that key is accepted. Paint picks
 * one screen state, fills the scrolling content column with cards and rows, and may add a fixed
 * footer below it. Rows and buttons are recorded in shared lists that wireFocusLoop and
 * bindPointer read afterwards. A generation counter drops posted focus requests that a later
 * repaint, pause or destroy has made stale.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.controls.AnyPlayer2Accessibility
import com.velmevik.ui.controls.AnyPlayer2ProgressBlock
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Caps
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Settings drawer page that shows the update status, release notes
 * and the download / install actions.
 */
internal class SettingsUpdateView(
    private val context: Context,
    private val controller: SettingsUpdateController,
    private val backAction: Runnable
) : SettingsCatalog.CustomContent, SettingsUpdateController.Listener {

    /**
     * Outer column holding the scroll area and, in some states, the footer below it; turning
     * clipping off lets children enlarged on focus draw past the column's bounds.
     */
    private val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(
            dimen(R.dimen.anyplayer2_set_row_inset),
            0,
            dimen(R.dimen.anyplayer2_set_row_inset),
            dimen(R.dimen.anyplayer2_upd_footer_bottom)
        )
        clipChildren = false
        clipToPadding = false
    }

    /**
     * Scrolling column that receives every card, note and row; the footer is never placed here.
     */
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        clipToPadding = false
    }

    /**
     * Not focusable, so D-pad focus goes to the rows inside it; it is detached from root on each
     * paint and added back there.
     */
    private val contentScroll = ScrollView(context).apply {
        isFillViewport = false
        isFocusable = false
        overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        clipToPadding = false
        addView(content, ViewGroup.LayoutParams(-1, -2))
    }

    /**
     * Every focus stop in build order (rows first, footer buttons last); a view's index here is
     * its index into the links from SettingsUpdateFocusRing.
     */
    private val focusables = mutableListOf<View>()
    /**
     * The footer buttons only; they are also in focusables.
     */
    private val footerRow = mutableListOf<View>()
    /**
     * Rows registered as not actionable; wireKeys makes them consume OK and Enter.
     */
    private val centerSwallowing = HashSet<View>()
    /**
     * Each focus stop with its action, or null when it must only take focus; bindPointer reads
     * this.
     */
    private val pointerTargets = mutableListOf<PointerTarget>()
    /**
     * Skips a rebuild when the key for a render is not accepted.
     */
    private val repaint = SettingsUpdateRepaint()

    /**
     * A null action marks a target that may be focused but not activated.
     */
    private data class PointerTarget(val view: View, val action: (() -> Unit)?)

    /**
     * Created anew by each paint and cleared by cancelTransientWork.
     */
    private var pointer: AnyPlayer2PointerBridge? = null

    /**
     * Once set, refresh, onUpdateChanged and a pending focus request all do nothing.
     */
    private var destroyed = false
    /**
     * Set by the controller's pause callback; the next snapshot clears it.
     */
    private var paused = false

    /**
     * Raised by every paint and every cancelTransientWork, so a posted focus request can tell that
     * the screen changed after it was scheduled.
     */
    private var generation = 0L

    init {

        // The listener stays registered until destroy detaches it.
        controller.attach(this)
    }

    override fun view(): View = root

    override fun fillViewport(): Boolean = true

    override fun requestInitialFocus() {
        // Captured now and compared inside the post; paint raises generation twice before calling
        // this, so a request made at the end of paint sees the current value.
        val expected = generation

        root.post {

            if (destroyed || paused || expected != generation) {

                return@post
            }
            // Tags hold the identity strings given to register and approvedButton; a footer button
            // keeps its constant tag across repaints, so focus on it survives a rebuild. With no
            // match the first focus stop is used.
            val identity = controller.snapshot().focusedIdentity
            (focusables.firstOrNull { it.tag == identity } ?: focusables.firstOrNull())
                ?.requestFocus()
        }
    }

    /**
     * Still goes through the repaint check, so a refresh with an unchanged key rebuilds nothing.
     */
    override fun refresh() {

        if (destroyed || paused) {

            return
        }
        render(controller.snapshot())
    }

    override fun destroy() {

        // Repeated calls return here, so cleanup runs once.
        if (destroyed) {

            return
        }
        destroyed = true
        // Cancels first and detaches next, so no further controller callbacks arrive while the
        // views and lists are torn down.
        repaint.forget()
        cancelTransientWork()
        controller.detach(this)

        AnyPlayer2Accessibility.removeAllViewsSafely(root)
        focusables.clear()

        footerRow.clear()
        centerSwallowing.clear()
        pointerTargets.clear()
    }

    override fun onUpdateChanged(snapshot: SettingsUpdateController.Snapshot) {

        if (destroyed) {

            return
        }
        // Any new snapshot resumes the page, even one that arrives while it is paused.
        paused = false
        render(snapshot)
    }

    override fun onUpdatePaused() {

        paused = true
        // Forgetting the key makes the next snapshot repaint even if it equals the last one
        // painted; the views stay as they are, but pending focus posts are dropped and the pointer
        // bridge is cleared.
        repaint.forget()
        cancelTransientWork()
    }

    private fun render(snapshot: SettingsUpdateController.Snapshot) {
        // Part of the key, so the checked-time wording switches from the "today" form to the dated
        // form when the day rolls over, even though the snapshot itself has not changed.
        val checkedToday = SettingsUpdateScreen.checkedToday(
            snapshot.checkedAtMs,
            AnyPlayer2Time.nowMs(),
            AnyPlayer2Time.zone()
        )
        // Any change of theme, font, text or UI scale, panel transparency, locale or motion
        // setting forces a rebuild, because the views bake all of these in.
        val key = SettingsUpdateRepaint.Key(
            snapshot,
            checkedToday,
            SettingsUpdateRepaint.Paint(
                AnyPlayer2Theme.scheme(),
                AnyPlayer2Theme.font(),
                AnyPlayer2Theme.textScalePercent(),
                AnyPlayer2Theme.uiScalePercent(),
                AnyPlayer2Theme.panelTransparencyPercent(),
                AnyPlayer2Locale.current().toString(),
                AnyPlayer2Motion.isEnabled()
            )
        )

        // When the key is declined, the existing views are kept as they are.
        if (!repaint.accept(key)) {
            return
        }
        paint(snapshot)
    }

    /**
     * Rebuilds the whole screen — state lives in the snapshot.
     * Focus is restored by identity.
     */

    private fun paint(snapshot: SettingsUpdateController.Snapshot) {
        // Must be read before teardown, because once the views are removed none of them has focus.
        val restoreFocus = focusables.any(View::hasFocus) || snapshot.focusedIdentity != null

        // Runs before the views are removed, so the old pointer bridge and focus animations are
        // let go while their views are still attached.
        cancelTransientWork()
        generation += 1L
        // Emptying root also detaches contentScroll, which is added back as the first child just
        // below.
        AnyPlayer2Accessibility.removeAllViewsSafely(root)
        AnyPlayer2Accessibility.removeAllViewsSafely(content)
        focusables.clear()
        footerRow.clear()
        centerSwallowing.clear()
        pointerTargets.clear()
        // Height 0 with weight 1 makes the scroll area take whatever height the footer leaves
        // free.
        root.addView(contentScroll, LinearLayout.LayoutParams(-1, 0, 1f))

        // Computed once and used both for the state choice and as the install target in the
        // footer.
        val newer = newerRelease(snapshot)
        val state = SettingsUpdateScreen.of(
            snapshot.loadState,
            newer != null,
            snapshot.installState.phase,
            snapshot.installState.error
        )

        when (state) {

            // An empty value makes addStatusCard leave out the value text and its part of the
            // description.
            SettingsUpdateScreen.State.CHECKING -> {

                addStatusCard(
                    title = text(R.string.anyplayer2_update_card_checking),
                    meta = text(R.string.anyplayer2_update_meta_version, Utils.getAppVersionUI()),
                    value = ""
                )
                addNotifyRow(snapshot.notifyAtStart)
                addNote(R.string.anyplayer2_update_keep_note)
            }

            SettingsUpdateScreen.State.NO_UPDATE -> {

                addStatusCard(
                    title = text(R.string.anyplayer2_update_card_current),
                    meta = text(
                        R.string.anyplayer2_update_meta_checked,
                        Utils.getAppVersionUI(),
                        checkedStamp(snapshot.checkedAtMs)
                    ),
                    value = text(R.string.anyplayer2_update_no_updates)
                )
                addNotifyRow(snapshot.notifyAtStart)
                addNote(R.string.anyplayer2_update_keep_note)
            }

            // The !! assumes this state only comes with a non-null newer release and throws
            // NullPointerException otherwise. Here the notify row follows the note, whereas in the
            // other two states it comes before it.
            SettingsUpdateScreen.State.UPDATE_AVAILABLE -> {

                addStatusCard(
                    title = text(R.string.anyplayer2_update_card_available),
                    meta = installedMeta(newer),
                    value = newer!!.versionString
                )
                addWhatsNew(newer.notes)
                addNote(R.string.anyplayer2_update_keep_note_new)
                addNotifyRow(snapshot.notifyAtStart)
            }

            SettingsUpdateScreen.State.CHECK_FAILED ->
                addMessageCard(
                    R.string.anyplayer2_update_card_check_failed,
                    R.string.anyplayer2_update_card_check_failed_text,
                    alarming = true
                )

            // The cancel row is always shown while downloading but acts only when the install
            // phase is cancellable.
            SettingsUpdateScreen.State.DOWNLOADING -> {

                addDownloadingCard(snapshot)
                addCancelRow(
                    SettingsUpdateScreen.cancellable(
                        snapshot.installState.phase
                    )
                )
            }

            SettingsUpdateScreen.State.HANDED_TO_ANDROID ->
                addMessageCard(
                    R.string.anyplayer2_update_card_android,
                    R.string.anyplayer2_update_card_android_text,
                    alarming = false
                )

            SettingsUpdateScreen.State.NEEDS_PERMISSION ->
                addMessageCard(
                    R.string.anyplayer2_update_card_permission,
                    R.string.anyplayer2_update_card_permission_text,
                    alarming = false
                )

            SettingsUpdateScreen.State.DOWNLOAD_FAILED ->
                addMessageCard(
                    R.string.anyplayer2_update_card_failed,
                    R.string.anyplayer2_update_card_failed_text,
                    alarming = true
                )
        }

        // States without a footer leave the scroll area with the full height.
        if (SettingsUpdateScreen.hasFooter(state)) {

            addFooter(state, newer)
        }

        // Order matters: focus links need every row and footer button registered with its id,
        // pointer binding needs pointerTargets filled, and caps styling runs over the finished
        // tree.
        wireFocusLoop()
        bindPointer()
        AnyPlayer2Caps.apply(root)

        // The focus request is posted, so it lands after the new views are attached.
        if (restoreFocus) {

            requestInitialFocus()
        }
    }

    private fun addStatusCard(title: String, meta: String, value: String) {
        val card = card(dimen(R.dimen.anyplayer2_upd_card_h))
        // Joins only the non-blank parts; for example a title "Checking", a meta "Version 2.1" and
        // an empty value give "Checking. Version 2.1".
        card.contentDescription = listOf(title, meta, value)
            .filter(String::isNotBlank)
            .joinToString(". ")
        card.addView(
            textView(title, R.dimen.anyplayer2_upd_ts_title, R.color.anyplayer2_text_primary, bold = true)
                .apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
            LinearLayout.LayoutParams(-1, dimen(R.dimen.anyplayer2_upd_card_title_h))
        )

        // The meta text takes the spare width (weight 1) and the optional value sits to its right
        // at a fixed width.
        val line = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        line.addView(
            textView(meta, R.dimen.anyplayer2_upd_ts_meta, R.color.anyplayer2_text_tertiary, bold = false)
                .apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
            LinearLayout.LayoutParams(0, -2, 1f)
        )
        if (value.isNotBlank()) {

            line.addView(
                textView(value, R.dimen.anyplayer2_upd_ts_value, R.color.anyplayer2_text_primary, bold = true)
                    .apply {
                        // The accent color replaces the primary color passed to textView.
                        setTextColor(AnyPlayer2Theme.accent())
                        gravity = Gravity.END
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                LinearLayout.LayoutParams(dimen(R.dimen.anyplayer2_upd_card_value_w), -2)
            )
        }
        card.addView(
            line,
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dimen(R.dimen.anyplayer2_upd_card_meta_gap)
            }
        )
        addCard(card, dimen(R.dimen.anyplayer2_upd_card_h))
    }

    /**
     * Unlike the status card, this card grows with its body text (WRAP_CONTENT); the card's
     * minimum height still applies.
     */
    private fun addMessageCard(titleRes: Int, textRes: Int, alarming: Boolean) {
        val title = text(titleRes)
        val body = text(textRes)
        val card = card(dimen(R.dimen.anyplayer2_upd_card_h))
        card.contentDescription = "$title. $body"
        card.addView(
            textView(
                title,
                R.dimen.anyplayer2_upd_ts_title,
                if (alarming) R.color.anyplayer2_update_failed else R.color.anyplayer2_text_primary,
                bold = true
            )
        )
        card.addView(
            textView(body, R.dimen.anyplayer2_upd_ts_meta, R.color.anyplayer2_text_tertiary, bold = false)
                .apply { setLineSpacing(0f, LINE_SPACING) },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dimen(R.dimen.anyplayer2_upd_card_meta_gap)
            }
        )
        addCard(card, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun addDownloadingCard(snapshot: SettingsUpdateController.Snapshot) {
        val install = snapshot.installState
        val card = card(dimen(R.dimen.anyplayer2_upd_card_h_download))
        // The version comes from the release whose identity matches the selected one, and is empty
        // when none matches.
        AnyPlayer2ProgressBlock.render(
            card,
            AnyPlayer2ProgressBlock.Model(
                text(R.string.anyplayer2_update_downloading_title, downloadingVersion(snapshot)),
                text(
                    R.string.anyplayer2_update_downloading_size,
                    megabytes(install.downloadedBytes),
                    megabytes(install.totalBytes)
                ),
                install.downloadPercent()
            ),
            AnyPlayer2ProgressBlock.PANEL
        )
        addCard(card, dimen(R.dimen.anyplayer2_upd_card_h_download))
    }

    /**
     * Reuses the stacked row layout with the value and chevron hidden; when it cannot act it is
     * dimmed but stays a focus stop, and register makes it swallow OK.
     */
    private fun addCancelRow(actionable: Boolean) {
        val row = LayoutInflater.from(context).inflate(
            R.layout.item_settings_drawer_row_stacked, content, false
        )
        val label = row.findViewById<TextView>(R.id.labelTv_SettingsDrawerRow)
        val value = row.findViewById<TextView>(R.id.valueTv_SettingsDrawerRow)
        val chevron = row.findViewById<TextView>(R.id.chevronTv_SettingsDrawerRow)
        label.text = text(R.string.anyplayer2_update_cancel_download)
        label.typeface = AnyPlayer2Theme.typeface(context)
        value.visibility = View.GONE
        chevron.visibility = View.GONE
        row.minimumHeight = dimen(R.dimen.anyplayer2_set_row_h_single)
        row.alpha = if (actionable) 1f else DISABLED_ALPHA
        content.addView(
            row,
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dimen(R.dimen.anyplayer2_upd_gap_body)
            }
        )
        // A constant identity, so focus on this row is restored across repaints during the
        // download.
        register(
            row = row,
            identity = "update:cancel-download",
            checked = false,
            actionable = actionable,
            accessibility = label.text.toString(),
            minHeight = dimen(R.dimen.anyplayer2_set_row_h_single),
            action = { controller.cancelDownload() }
        )
    }

    private fun addWhatsNew(notes: String?) {

        // Neither heading nor notes are added for null or blank notes.
        if (notes.isNullOrBlank()) {
            return
        }
        // Upper-casing with the current locale applies that language's casing rules, such as
        // Turkish dotted and dotless i.
        val heading = text(R.string.anyplayer2_update_whats_new)
            .uppercase(AnyPlayer2Locale.current())
        content.addView(
            textView(
                heading,
                R.dimen.anyplayer2_set_ts_caption_small,
                R.color.anyplayer2_text_tertiary,
                bold = true
            ).apply {
                letterSpacing = CAPTION_LETTER_SPACING
                setSingleLine(true)
                // Lets accessibility services jump between headings.
                ViewCompat.setAccessibilityHeading(this, true)
            },
            LinearLayout.LayoutParams(
                -1, dimen(R.dimen.anyplayer2_upd_caption_h)
            ).apply {
                marginStart = dimen(R.dimen.anyplayer2_upd_body_inset)
                marginEnd = dimen(R.dimen.anyplayer2_upd_body_inset)
                topMargin = dimen(R.dimen.anyplayer2_upd_gap_body)
            }
        )
        content.addView(
            textView(notes, R.dimen.anyplayer2_upd_ts_notes, R.color.anyplayer2_text_secondary, bold = false)
                .apply { setLineSpacing(0f, LINE_SPACING) },
            LinearLayout.LayoutParams(-1, -2).apply {
                marginStart = dimen(R.dimen.anyplayer2_upd_body_inset)
                marginEnd = dimen(R.dimen.anyplayer2_upd_body_inset)
            }
        )
    }

    private fun addNote(noteRes: Int) {
        content.addView(
            textView(text(noteRes), R.dimen.anyplayer2_upd_ts_note, R.color.anyplayer2_text_tertiary, bold = false)
                .apply { setLineSpacing(0f, LINE_SPACING) },
            LinearLayout.LayoutParams(-1, -2).apply {
                marginStart = dimen(R.dimen.anyplayer2_upd_body_inset)
                marginEnd = dimen(R.dimen.anyplayer2_upd_body_inset)
                topMargin = dimen(R.dimen.anyplayer2_upd_gap_body)
            }
        )
    }

    // Toggle row; the check glyph is shown only while enabled.

    private fun addNotifyRow(enabled: Boolean) {
        val row = LayoutInflater.from(context).inflate(
            R.layout.item_settings_drawer_row_stacked, content, false
        )
        val label = row.findViewById<TextView>(R.id.labelTv_SettingsDrawerRow)
        val value = row.findViewById<TextView>(R.id.valueTv_SettingsDrawerRow)
        val chevron = row.findViewById<TextView>(R.id.chevronTv_SettingsDrawerRow)
        label.text = text(R.string.anyplayer2_update_notify_label)
        value.text = text(R.string.anyplayer2_update_notify_value)
        label.typeface = AnyPlayer2Theme.typeface(context)
        value.typeface = AnyPlayer2Theme.typeface(context)
        chevron.text = "check"
        chevron.visibility = if (enabled) View.VISIBLE else View.GONE
        content.addView(
            row,
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dimen(R.dimen.anyplayer2_upd_gap_body)
            }
        )
        // The identity follows the current state, and the action asks the controller for the
        // opposite value. Because identities start with "notify:", register marks this row as
        // checkable.
        register(
            row = row,
            identity = if (enabled) {
                "notify:yes"
            } else {
                "notify:no"
            },
            checked = enabled,
            actionable = true,
            accessibility = "${label.text}. ${value.text}",
            minHeight = dimen(R.dimen.anyplayer2_set_row_h),
            action = { controller.setNotifyAtStart(!enabled) }
        )
    }

    // Back and primary (install or retry) buttons; the primary one is
    // disabled, not hidden, when it cannot act.

    private fun addFooter(state: SettingsUpdateScreen.State, newer: SettingsUpdateController.Release?) {
        // Only the INSTALL action installs; any other primary action retries the load.
        val action = SettingsUpdateScreen.primaryAction(state)
        val install = action == SettingsUpdateScreen.Action.INSTALL
        // Without a newer release, it falls back to the selected release looked up in a fresh
        // controller snapshot.
        val target = newer ?: selectedRelease()
        val footer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding(
                dimen(R.dimen.anyplayer2_upd_body_inset),
                dimen(R.dimen.anyplayer2_footer_action_gap_top),
                dimen(R.dimen.anyplayer2_upd_body_inset),
                0
            )
        }
        val back = approvedButton(
            identity = FOOTER_BACK,
            label = text(R.string.back),
            actionable = true
        ) { backAction.run() }
        // Disabled when the state forbids it, or when installing has no target; the button is
        // still built and focusable.
        val primary = approvedButton(
            identity = FOOTER_PRIMARY,
            label = text(
                if (install) R.string.anyplayer2_update_install
                else R.string.anyplayer2_about_action_update
            ),
            actionable = SettingsUpdateScreen.primaryEnabled(state) &&
                !(install && target == null)
        ) {
            if (install) {
                // The let also guards against a null target, although the button cannot act in
                // that case.
                target?.let { controller.install(it.identity) }
            } else {
                controller.retryLoad()
            }
        }
        footer.addView(back)
        footer.addView(
            primary,
            LinearLayout.LayoutParams(
                dimen(R.dimen.anyplayer2_footer_action_button_w),
                dimen(R.dimen.anyplayer2_footer_action_button_h)
            ).apply {
                marginStart = dimen(R.dimen.anyplayer2_upd_footer_gap)
            }
        )
        // Marks both buttons as the footer for SettingsUpdateFocusRing; approvedButton has already
        // added them to focusables.
        footerRow += back
        footerRow += primary
        // Added after contentScroll, so it sits below the scroll area and never scrolls.
        root.addView(footer, LinearLayout.LayoutParams(-1, -2))
    }

    private fun approvedButton(
        identity: String,
        label: String,
        actionable: Boolean,
        action: () -> Unit
    ): TextView {
        // The id is new on every paint, while the tag keeps the stable identity used to restore
        // focus.
        val button = TextView(context).apply {
            id = View.generateViewId()
            tag = identity
            text = label
            gravity = Gravity.CENTER
            setSingleLine(true)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.MARQUEE
            // -1 repeats the marquee without limit; it scrolls while the button is selected, which
            // the focus listener ties to focus.
            marqueeRepeatLimit = -1
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.anyplayer2_upd_ts_button))
            typeface = AnyPlayer2Theme.typeface(context)
            // Disabled buttons stay focus stops but do not act.
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = actionable
            // Always enabled, so a disabled button still takes focus and key events; only
            // clickability and the click listener differ.
            isEnabled = true
            contentDescription = label
            onFocusChangeListener = View.OnFocusChangeListener { focused, hasFocus ->
                if (hasFocus) {
                    // Remembered by the controller so the next repaint can put focus back here.
                    controller.setFocusedIdentity(identity)
                }
                focused.isSelected = hasFocus
                paintApprovedButton(focused as TextView, hasFocus, actionable)
            }
            if (actionable) {

                setOnClickListener { action() }
            }
            // The back button keeps these params; the primary button is added with equal ones plus
            // a start margin.
            layoutParams = LinearLayout.LayoutParams(
                dimen(R.dimen.anyplayer2_footer_action_button_w),
                dimen(R.dimen.anyplayer2_footer_action_button_h)
            )
        }
        // Footer buttons never go into centerSwallowing, so wireKeys does not consume OK on them.
        focusables += button
        pointerTargets += PointerTarget(button, if (actionable) action else null)
        // Paints the unfocused look up front, because the focus listener only runs once focus
        // changes.
        paintApprovedButton(button, false, actionable)
        return button
    }

    private fun paintApprovedButton(view: TextView, focused: Boolean, enabled: Boolean) {
        view.background = AnyPlayer2ButtonSurface.paint(
            context,
            focused,
            Utils.getColor(R.color.anyplayer2_button_surface),
            Utils.getColor(R.color.anyplayer2_button_outline)
        )
        view.setTextColor(
            when {
                // Disabled text wins over focused text, so a focused disabled button still reads
                // as disabled.
                !enabled -> Utils.getColor(R.color.anyplayer2_text_disabled)
                focused -> AnyPlayer2Theme.onAccent()
                else -> Utils.getColor(R.color.anyplayer2_text_primary)
            }
        )
        AnyPlayer2Motion.focusScale(view, focused, 1.02f)
    }

    private fun newerRelease(snapshot: SettingsUpdateController.Snapshot): SettingsUpdateController.Release? =
        SettingsUpdateScreen.newerRelease(snapshot)

    private fun releases(snapshot: SettingsUpdateController.Snapshot): List<SettingsUpdateController.Release> =
        SettingsUpdateScreen.releases(snapshot)

    /**
     * Reads the controller's current snapshot rather than the one being painted.
     */
    private fun selectedRelease(): SettingsUpdateController.Release? {
        val snapshot = controller.snapshot()
        return releases(snapshot).firstOrNull { it.identity == snapshot.selectedIdentity }
    }

    private fun downloadingVersion(snapshot: SettingsUpdateController.Snapshot): String =
        releases(snapshot).firstOrNull { it.identity == snapshot.selectedIdentity }?.versionString.orEmpty()

    /** Installed wording collapses to plain when size is unknown. */
    private fun installedMeta(newer: SettingsUpdateController.Release?): String {

        // A size of 0 or below counts as unknown; for example size 0 gives the plain wording
        // without a size.
        val size = newer?.takeIf { it.size > 0L }
        return if (size == null) {

            text(R.string.anyplayer2_update_meta_installed_plain, Utils.getAppVersionUI())
        } else {

            text(
                R.string.anyplayer2_update_meta_installed,
                Utils.getAppVersionUI(),
                megabytes(size.size)
            )
        }
    }

    /** Formats the last check time in the current locale and zone. */
    private fun checkedStamp(checkedAtMs: Long): String {
        val zone = AnyPlayer2Time.zone()
        val locale = AnyPlayer2Locale.current()
        // 24-hour time in the same zone that checkedToday uses, so the "today" choice and the time
        // shown agree.
        val time = SimpleDateFormat("HH:mm", locale).apply { timeZone = zone }.format(Date(checkedAtMs))
        return if (SettingsUpdateScreen.checkedToday(checkedAtMs, AnyPlayer2Time.nowMs(), zone)) {

            text(R.string.anyplayer2_update_checked_today, time)
        } else {

            text(
                R.string.anyplayer2_update_checked_on,
                SimpleDateFormat("dd.MM", locale).apply { timeZone = zone }.format(Date(checkedAtMs)),
                time
            )
        }
    }

    /**
     * Divides by 1,048,576 (2^20) and keeps one decimal; for example 15,728,640 bytes gives
     * "15.0", or "15,0" in locales that use a decimal comma, followed by the unit string.
     */
    private fun megabytes(bytes: Long): String =
        String.format(AnyPlayer2Locale.current(), "%.1f %s", bytes / 1_048_576.0, text(R.string.mb))

    private fun card(minHeight: Int): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            this.minimumHeight = minHeight
            setPadding(
                dimen(R.dimen.anyplayer2_upd_card_pad_h),
                dimen(R.dimen.anyplayer2_upd_card_pad_v),
                dimen(R.dimen.anyplayer2_upd_card_pad_h),
                dimen(R.dimen.anyplayer2_upd_card_pad_v)
            )
            // A stroke color of 0 draws no outline.
            background = rounded(
                dimen(R.dimen.anyplayer2_upd_card_radius),
                Utils.getColor(R.color.anyplayer2_surface_2),
                0
            )
            // Accessibility services read the card as one unit through its content description.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }

    private fun addCard(card: View, height: Int) {

        // The height is either a fixed card height or WRAP_CONTENT.
        content.addView(card, LinearLayout.LayoutParams(-1, height))
    }

    /**
     * Registers a row: identity, accessibility, focus paint and
     * OK / long-press actions.
     */

    private fun register(
        row: View,
        identity: String,
        checked: Boolean,
        actionable: Boolean,
        accessibility: String,
        minHeight: Int,
        action: () -> Unit
    ) {
        // Ids are new on each paint, so wireFocusLoop relinks the views every time, while the tag
        // carries the identity used to restore focus.
        row.id = View.generateViewId()
        row.tag = identity
        row.isFocusable = true
        row.isFocusableInTouchMode = true
        row.isClickable = actionable
        row.minimumHeight = minHeight
        // Selection mirrors the checked state, which the row layout may style.
        row.isSelected = checked

        row.contentDescription = accessibility
        // Checked rows announce the "current" state.
        ViewCompat.setStateDescription(
            row,
            if (checked) text(R.string.anyplayer2_lang_current) else null
        )

        ViewCompat.setAccessibilityDelegate(row, object : AccessibilityDelegateCompat() {

            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {

                super.onInitializeAccessibilityNodeInfo(host, info)
                // Only notify rows are checkable, and only a checkable row can report checked;
                // every row reports enabled, even one that cannot act.
                info.isCheckable = identity.startsWith("notify:")
                info.isChecked = info.isCheckable && checked
                info.isSelected = checked
                info.isEnabled = true
                info.isClickable = actionable
            }
        })

        row.onFocusChangeListener = View.OnFocusChangeListener { focused, hasFocus ->

            if (hasFocus) {
                // Stores the row's tag, which register set to its identity.
                controller.setFocusedIdentity(focused.tag.toString())
            }
            paintFocus(focused, hasFocus)
        }

        // Non-actionable rows swallow OK instead of acting.
        if (actionable) {
            // A long press runs the same action and returns true to consume the event.
            row.setOnClickListener { action() }
            row.setOnLongClickListener {
                action()
                true
            }
        } else {
            centerSwallowing += row
        }
        // Both lists are read later, in paint, by wireFocusLoop and bindPointer.
        focusables += row
        pointerTargets += PointerTarget(row, if (actionable) action else null)
        // Paints the unfocused background and text colors before the row is ever focused.
        paintFocus(row, false)
    }

    private fun bindPointer() {
        // A new bridge over the freshly built tree; cancelTransientWork clears the previous one.
        val bridge = AnyPlayer2PointerBridge(root)
        pointer = bridge

        for (target in pointerTargets) {

            // Each target gets a Runnable that focuses it and, only when it can act, a Runnable
            // that runs its action.
            bridge.bind(
                target.view,
                Runnable { target.view.requestFocus() },
                target.action?.let { action -> Runnable { action() } }
            )

            // Targets without an action lose any click listener and clickability.
            if (target.action == null) {

                target.view.setOnClickListener(null)
                target.view.isClickable = false
            }
        }
    }

    private fun wireFocusLoop() {
        // Both id lists follow the build order; the links come back indexed like focusables.
        val rowIds = focusables.map(View::getId)
        val footerIds = footerRow.map(View::getId)
        val links = SettingsUpdateFocusRing.links(rowIds, footerIds)
        val leavingDown = SettingsUpdateFocusRing.leavesScrollDown(rowIds, footerIds)
        val leavingUp = SettingsUpdateFocusRing.leavesScrollUp(rowIds, footerIds)

        focusables.forEachIndexed { index, view ->
            val link = links[index]
            view.nextFocusUpId = link.up
            view.nextFocusDownId = link.down
            view.nextFocusLeftId = link.left
            view.nextFocusRightId = link.right
            wireKeys(view, leavesScrollDown = view.id in leavingDown, leavesScrollUp = view.id in leavingUp)
        }
    }

    // Keys for rows that swallow OK or step out of the scroll area.

    private fun wireKeys(view: View, leavesScrollDown: Boolean, leavesScrollUp: Boolean) {
        // Membership is fixed by register during this paint.
        val swallowsCenter = view in centerSwallowing

        // Views needing none of these behaviors keep default key handling.
        if (!swallowsCenter && !leavesScrollDown && !leavesScrollUp) {

            return
        }

        // Returning true consumes the key. OK and Enter are consumed for both press and release on
        // swallowing rows; up and down are consumed only on the press, and only when
        // stepOutOfScroll moved focus, otherwise default focus search runs.
        view.setOnKeyListener { target, keyCode, event ->
            val press = event.action == KeyEvent.ACTION_DOWN
            when (keyCode) {

                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> swallowsCenter

                KeyEvent.KEYCODE_DPAD_DOWN ->
                    leavesScrollDown && press &&
                        stepOutOfScroll(target, target.nextFocusDownId, down = true)

                KeyEvent.KEYCODE_DPAD_UP ->
                    leavesScrollUp && press &&
                        stepOutOfScroll(target, target.nextFocusUpId, down = false)

                else -> false
            }
        }
    }

    /**
     * Fails when the target id is not found, points back at the source, or the target refuses
     * focus.
     */
    private fun stepOutOfScroll(source: View, targetId: Int, down: Boolean): Boolean {
        val target = root.findViewById<View>(targetId) ?: return false

        if (target == source || !target.requestFocus()) {
            return false
        }
        val child = contentScroll.getChildAt(0)

        if (child != null) {

            // Scrolls by the full content height, which ScrollView limits to its range; for
            // example 1800 px of content goes fully to the bottom when moving down and to the top
            // when moving up, showing the area next to the view that now has focus.
            val distance = child.bottom
            contentScroll.smoothScrollBy(0, if (down) distance else -distance)
        }
        return true
    }

    private fun paintFocus(view: View, focused: Boolean) {
        // A fill of 0 leaves the unfocused row transparent.
        view.background = rounded(
            dimen(R.dimen.anyplayer2_set_row_radius),
            if (focused) AnyPlayer2Theme.accent() else 0,
            0
        )
        val ink = if (focused) AnyPlayer2Theme.onAccent()
        else Utils.getColor(R.color.anyplayer2_text_primary)
        val dim = if (focused) AnyPlayer2Theme.onAccent()
        else Utils.getColor(R.color.anyplayer2_text_tertiary)
        // The safe calls skip child views this view does not have.
        view.findViewById<TextView>(R.id.labelTv_SettingsDrawerRow)?.setTextColor(ink)
        view.findViewById<TextView>(R.id.valueTv_SettingsDrawerRow)?.setTextColor(dim)
        view.findViewById<TextView>(R.id.chevronTv_SettingsDrawerRow)?.setTextColor(ink)
        AnyPlayer2Motion.focusScale(view, focused, 1.02f)
    }

    /**
     * Raising generation drops focus requests still queued from the previous screen.
     */
    private fun cancelTransientWork() {
        generation += 1
        pointer?.clear(); pointer = null
        // Stops the focus animations on the old views before they are removed or left idle.
        focusables.forEach { it.animate().cancel() }
    }

    private fun textView(value: String, sizeRes: Int, colorRes: Int, bold: Boolean): TextView =
        TextView(context).apply {
            text = value
            // The dimension is already in pixels, so it is applied as COMPLEX_UNIT_PX without a
            // second scaling.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(sizeRes))
            setTextColor(Utils.getColor(colorRes))
            setTypeface(AnyPlayer2Theme.typeface(context), if (bold) Typeface.BOLD else Typeface.NORMAL)
            // Drops the font's extra top and bottom padding so fixed-height cards fit their text.
            includeFontPadding = false
        }

    private fun rounded(radius: Int, fill: Int, stroke: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius.toFloat()
            setColor(fill)
            if (stroke != 0) {

                // The outline width of 2 dp is converted to pixels.
                setStroke(dp(2), stroke)
            }
        }

    private fun dp(value: Int): Int =
        Utils.dpToPixels(value)

    /**
     * Rounds the dimension to whole pixels.
     */
    private fun dimen(resId: Int): Int =
        context.resources.getDimensionPixelSize(resId)

    /**
     * Strings come from the application's language resources rather than the context's, with any
     * format arguments applied.
     */
    private fun text(resId: Int, vararg arguments: Any): String =
        IPTVApplication.getLanguageResources().getString(resId, *arguments)

    private companion object {
        // The footer identities stay constant, unlike view ids, so focus on a footer button
        // survives a repaint.
        const val FOOTER_BACK = "update:footer:back"
        const val FOOTER_PRIMARY = "update:footer:primary"

        // Alpha for the cancel row when it cannot act.
        const val DISABLED_ALPHA = 0.42f
        const val CAPTION_LETTER_SPACING = 0.08f
        // Multiplier for the line spacing of multi-line body text.
        const val LINE_SPACING = 1.15f
    }
}
