/*
 * Builds, in code, a scrolling page for the main playlist, the extra sources and account linking,
 * backed by a loader from SettingsSourceBackendFactory. Typed values come from a
 * SettingsSourceKeyboard laid over the root. Files come from the system document picker and return
 * through onActivityResult. The callbacks shown here check activeRoot, which onDestroyView clears,
 * so results that arrive late change nothing. Each button made by button joins actions so setBusy
 * can disable it. The render methods rebuild their sections and drop their old buttons from that
 * list.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.velmevik.R
import com.velmevik.main.account.AccountSync
import com.velmevik.main.playlist.PlaylistSourceStore
import com.velmevik.main.playlist.SourceCollectionActions
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.home.AccountQrFragment
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Settings → Channels → Source: the main playlist link or file, the library link, the extra
 * sources (add, refresh, on/off, remove) and the account that syncs them.
 */
class SettingsSourceFragment : BaseFragment(), AccountSync.Listener {

    /**
     * Null before onCreateView and after onDestroyView; calls go through ?. so late calls do
     * nothing.
     */
    internal var loader: SettingsSourceLoader? = null
    /**
     * Serves as the "view still alive" flag for asynchronous results.
     */
    internal var activeRoot: View? = null
    internal lateinit var status: TextView
    internal lateinit var sourcesStatus: TextView
    internal lateinit var sourcesBox: LinearLayout
    private lateinit var root: SourceFrameLayout
    private lateinit var linkRow: TextView
    private lateinit var libraryRow: TextView
    private lateinit var account: LinearLayout
    private var keyboard: SettingsSourceKeyboard? = null
    /**
     * Every view made by button registers here.
     */
    private val actions = mutableListOf<View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        loader = SettingsSourceBackendFactory(context)
        root = SourceFrameLayout(context, this)
        root.setBackgroundColor(context.getColor(R.color.anyplayer2_bg))
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(20), dp(24), dp(20))
        }
        root.addView(ScrollView(context).apply { addView(column) },
            FrameLayout.LayoutParams(-1, -1, Gravity.CENTER_HORIZONTAL))
        column.addView(text(R.string.niceplayer_source_title, 22f, R.color.anyplayer2_text_primary))
        column.addView(text(R.string.niceplayer_source_note, 14f, R.color.anyplayer2_text_secondary))
        linkRow = button("") { editLink() }.also(column::addView)
        column.addView(button(getStringUI(R.string.niceplayer_source_file)) { pickFile() })
        libraryRow = button("") { editLibrary() }.also(column::addView)
        // A resource of 0 leaves the text empty until a status arrives.
        status = text(0, 14f, R.color.anyplayer2_text_secondary).also(column::addView)

        column.addView(text(R.string.niceplayer_sources_title, 18f, R.color.anyplayer2_text_primary))
        column.addView(text(R.string.niceplayer_sources_note, 14f, R.color.anyplayer2_text_secondary))
        sourcesBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(sourcesBox)
        column.addView(button(getStringUI(R.string.niceplayer_sources_add)) { addSource() })
        sourcesStatus = text(R.string.niceplayer_sources_add_hint, 14f, R.color.anyplayer2_text_secondary)
        column.addView(sourcesStatus)

        column.addView(text(R.string.niceplayer_account_title, 18f, R.color.anyplayer2_text_primary))
        account = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(account)
        activeRoot = root
        renderLinks()
        renderSources(null)
        renderAccount()
        // Paired with removeListener in onDestroyView; onAccountChanged rebuilds the account
        // section.
        AccountSync.addListener(this)
        // Posting waits for the view to attach; the check skips focus if the view was destroyed
        // first.
        linkRow.post { if (activeRoot != null) linkRow.requestFocus() }
        return root
    }

    override fun onDestroyView() {
        AccountSync.removeListener(this)
        keyboard?.dispose()
        loader?.close()
        loader = null
        activeRoot = null
        // Drops references to the destroyed buttons.
        actions.clear()
        super.onDestroyView()
    }

    override fun onAccountChanged() {
        if (activeRoot != null) renderAccount()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Ignores other request codes, a cancelled picker and a result without a URI.
        if (requestCode != PICK_FILE || resultCode != Activity.RESULT_OK || uri == null) return
        setBusy(true)
        // The current library link travels with the picked file.
        loader?.file(uri, loader?.libraryLink().orEmpty(), ActivityLoadedCallback(this))
    }

    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    internal fun setBusy(busy: Boolean) {
        actions.forEach { it.isEnabled = !busy }
        // Only entering busy writes status; loaded writes the final text.
        if (busy) status.text = getStringUI(R.string.niceplayer_source_apply)
    }

    /** The main playlist load ended. */
    internal fun loaded(success: Boolean) {
        if (activeRoot == null) return
        setBusy(false)
        status.text = getStringUI(if (success) R.string.niceplayer_source_done else R.string.niceplayer_source_failed)
        renderLinks()
        renderSources(null)
    }

    internal fun setSourcesBusy(busy: Boolean) {
        for (i in 0 until sourcesBox.childCount) sourcesBox.getChildAt(i).isEnabled = !busy
    }

    /**
     * Applied shows the caller's string. Failed maps NETWORK, ACCESS and EMPTY to their own
     * messages and any other error to the format message.
     */
    internal fun resultText(result: SourceCollectionActions.Result, applied: Int): String = getStringUI(
        when (result) {
            is SourceCollectionActions.Result.Applied -> applied
            is SourceCollectionActions.Result.Refused -> R.string.niceplayer_sources_error_refused
            is SourceCollectionActions.Result.Failed -> when (result.error) {
                PlaylistSourceStore.ImportError.NETWORK -> R.string.niceplayer_sources_error_network
                PlaylistSourceStore.ImportError.ACCESS -> R.string.niceplayer_sources_error_access
                PlaylistSourceStore.ImportError.EMPTY -> R.string.niceplayer_sources_error_empty
                else -> R.string.niceplayer_sources_error_format
            }
            SourceCollectionActions.Result.Unavailable -> R.string.niceplayer_sources_error_unavailable
        }
    )

    /** One row per extra source (tagged with its id); the main playlist is listed, not editable. */
    internal fun renderSources(selected: String?) {
        // Source buttons sit inside a row inside sourcesBox, so this drops exactly the old rows'
        // buttons before the rebuild.
        actions.removeAll { it.parent?.parent == sourcesBox }
        sourcesBox.removeAllViews()
        for (record in loader?.sources().orEmpty()) {
            // The LEGACY kind is the main playlist: a fixed name and no buttons.
            val main = record.kind == PlaylistSourceStore.Kind.LEGACY
            // A blank label falls back to the locator, followed by the on or off state.
            val name = if (main) getStringUI(R.string.niceplayer_sources_main)
            else getStringUI(R.string.niceplayer_sources_row, record.label.ifBlank { record.locator },
                getStringUI(if (record.enabled) R.string.niceplayer_sources_on else R.string.niceplayer_sources_off))
            // The tag lets the final line find this row again by id.
            val row = LinearLayout(requireContext()).apply { tag = record.id }
            row.addView(text(0, 15f, R.color.anyplayer2_text_primary).apply { text = name },
                LinearLayout.LayoutParams(0, -2, 1f))
            if (!main) {
                // The button shows the state it switches to and asks for the negation of the
                // current flag.
                row.addView(button(getStringUI(if (record.enabled) R.string.niceplayer_sources_off else R.string.niceplayer_sources_on)) {
                    change(record.id) { done -> loader?.setSourceEnabled(record.id, !record.enabled, done) }
                })
                row.addView(button(getStringUI(R.string.niceplayer_sources_refresh)) {
                    change(record.id, R.string.niceplayer_sources_updated) { done -> loader?.refreshSource(record.id, done) }
                })
                row.addView(button(getStringUI(R.string.niceplayer_sources_remove)) {
                    setSourcesBusy(true)
                    // Removal reports through RemoveSourceCallback instead of change.
                    loader?.removeSource(record.id, RemoveSourceCallback(this))
                })
            }
            sourcesBox.addView(row)
        }
        // A null or unknown id finds no row, so no focus is requested.
        sourcesBox.findViewWithTag<View>(selected)?.requestFocus()
    }

    internal fun renderAccount() {
        // Account buttons are direct children of account.
        actions.removeAll { it.parent == account }
        account.removeAllViews()
        if (AccountSync.isLinked()) {
            account.addView(text(0, 15f, R.color.anyplayer2_text_primary).apply {
                text = getStringUI(R.string.niceplayer_account_linked_to,
                    AccountSync.email().orEmpty().ifBlank { AccountSync.deviceName().orEmpty() })
            })
            account.addView(text(R.string.niceplayer_account_unlink_note, 14f, R.color.anyplayer2_text_secondary))
            account.addView(button(getStringUI(R.string.niceplayer_account_unlink), UnlinkAccountAction(this)))
        } else {
            account.addView(text(R.string.niceplayer_account_not_linked, 15f, R.color.anyplayer2_text_primary))
            account.addView(button(getStringUI(R.string.niceplayer_account_connect)) {
                changeFragment(AccountQrFragment(), "AccountQrFragment")
            })
        }
    }

    /**
     * Marks the source rows busy and starts the action with a completion callback. When the view
     * is still alive, that callback clears busy, shows the result text, rebuilds the list and
     * refocuses the row whose tag equals id; addSource passes an empty id.
     */
    private fun change(id: String, applied: Int = R.string.niceplayer_sources_updated,
                       action: ((SourceCollectionActions.Result) -> Unit) -> Unit) {
        setSourcesBusy(true)
        action { result ->
            if (activeRoot == null) return@action
            setSourcesBusy(false)
            sourcesStatus.text = resultText(result, applied)
            renderSources(id)
        }
    }

    private fun renderLinks() {
        val source = loader ?: return
        // Shows the file name, else the current link, else the section title.
        linkRow.text = source.fileName().ifEmpty { source.currentLink() }.ifEmpty { getStringUI(R.string.niceplayer_source_title) }
        libraryRow.text = getStringUI(R.string.niceplayer_source_save_library) +
            source.libraryLink().let { if (it.isEmpty()) "" else "\n$it" }
    }

    /**
     * LINK accepts only http or https in any letter case, followed by non-blank text with no
     * whitespace; anything else shows the invalid message and loads nothing.
     */
    private fun editLink() = edit(R.string.niceplayer_source_title, loader?.currentLink().orEmpty()) { url ->
        if (!url.matches(LINK)) status.text = getStringUI(R.string.niceplayer_source_invalid)
        else LinkSourceAction(this, url, loader?.libraryLink().orEmpty())()
    }

    /**
     * The library link is saved without the LINK check.
     */
    private fun editLibrary() = edit(R.string.niceplayer_source_save_library, loader?.libraryLink().orEmpty()) { url ->
        SaveLibraryLinkAction(this, url)()
        renderLinks()
    }

    private fun addSource() = edit(R.string.niceplayer_sources_add, "") { url ->
        if (!url.matches(LINK)) sourcesStatus.text = getStringUI(R.string.niceplayer_source_invalid)
        else change("", R.string.niceplayer_sources_added) { done -> loader?.addSource(url, done) }
    }

    /**
     * Remembers the focused view, centres the keyboard over the page and focuses its editor.
     * Accept and cancel both remove the board and restore that focus. Accept then passes the
     * trimmed text, so the callback runs with the keyboard already gone.
     */
    private fun edit(title: Int, draft: String, accepted: (String) -> Unit) {
        val focus = root.findFocus()
        // lateinit lets the close lambda refer to a board created after it.
        lateinit var board: SettingsSourceKeyboard
        val close = {
            root.removeView(board)
            keyboard = null
            focus?.requestFocus()
        }
        board = SettingsSourceKeyboard(requireContext(), getStringUI(title), draft,
            { value -> close(); accepted(value.trim()) }, { close() })
        keyboard = board
        root.addView(board, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        board.editor.requestFocus()
    }

    private fun pickFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, PICK_FILE)
        } catch (_: ActivityNotFoundException) {
            // Reached when no app can handle the picker intent.
            status.text = getStringUI(R.string.niceplayer_source_picker_missing)
        }
    }

    private fun text(res: Int, size: Float, color: Int) = TextView(requireContext()).apply {
        if (res != 0) text = getStringUI(res)
        textSize = size
        typeface = AnyPlayer2Theme.typeface(context)
        setTextColor(context.getColor(color))
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun button(label: String, action: () -> Unit) = TextView(requireContext()).apply {
        text = label
        textSize = 16f
        typeface = AnyPlayer2Theme.typeface(context)
        gravity = Gravity.CENTER_VERTICAL
        minHeight = dp(48)
        setPadding(dp(16), dp(8), dp(16), dp(8))
        isFocusable = true
        isClickable = true
        // Focus swaps both the surface and the text colour.
        fun paint(focused: Boolean) {
            background = AnyPlayer2ButtonSurface.paint(context, focused,
                context.getColor(R.color.anyplayer2_button_surface), context.getColor(R.color.anyplayer2_button_outline))
            setTextColor(if (focused) AnyPlayer2Theme.onAccent() else context.getColor(R.color.anyplayer2_text_primary))
        }
        paint(false)
        setOnFocusChangeListener { _, focused -> paint(focused) }
        setOnClickListener { action() }
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { setMargins(0, dp(4), dp(8), dp(4)) }
        actions += this
    }

    private companion object {
        /**
         * Matched in onActivityResult to recognise the picker result.
         */
        const val PICK_FILE = 7101
        val LINK = Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)
    }
}
