/*
 * Builds a screen that lists application languages as focusable rows, remembers which row is
 * picked, and applies that pick through AnyPlayer2LanguageChoice when the apply button is clicked.
 * onViewCreated sets the header texts, wires the back and apply buttons, and inflates one row per
 * entry of LanguageRowPolicy.applicationLanguages. paint recolors a button or row from its focus
 * and selection state, and runs on creation, on focus change and on row click. forWizard sets an
 * argument that changes only the header title.
 */
package com.velmevik.ui.activities.main.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.lang.AnyPlayer2LanguageChoice
import com.velmevik.main.lang.AnyPlayer2Languages
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.home.NicePlayerWizardBrand
import com.velmevik.ui.activities.main.playlist.adapters.LanguageRowPolicy
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme

/** The application language list, from Settings and from the first-run language choice. */
class AppLanguageFragment : BaseFragment() {

    /**
     * Rows in the order they are added, so the row at position i belongs to language index i; the
     * click repaint loop relies on this.
     */
    private val rows = mutableListOf<View>()
    /**
     * Index into AnyPlayer2Languages; it starts at the current language and is passed unchanged to
     * apply.
     */
    private var chosen = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_app_language, container, false)
        NicePlayerWizardBrand.install(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument, as when the fragment is built with its plain constructor, counts as
        // not wizard.
        val wizard = arguments?.getBoolean(ARG_WIZARD) == true
        view.findViewById<TextView>(R.id.setupHeaderTitle).text =
            getStringUI(if (wizard) R.string.anyplayer2_login_choice_lang_title else R.string.language)
        view.findViewById<TextView>(R.id.noteTv_LanguageFrag).text = getStringUI(R.string.anyplayer2_lang_hint)
        view.findViewById<TextView>(R.id.dpadHintTv_LanguageFrag).text =
            getStringUI(R.string.anyplayer2_settings_drawer_footer_hint)
        val back = view.findViewById<TextView>(R.id.backTv_LanguageFrag)
        back.text = getStringUI(R.string.back)
        back.setOnClickListener { back() }
        val change = view.findViewById<LinearLayout>(R.id.changeLl_LanguageFrag)
        view.findViewById<TextView>(R.id.changeTitleTv_LanguageFrag).text = getStringUI(R.string.apply)
        change.setOnClickListener {
            AnyPlayer2LanguageChoice.apply(requireContext(), chosen)
            back()
        }
        // Buttons are always painted with selected false, so the mark never applies to them.
        listOf(back, change).forEach { button -> button.setOnFocusChangeListener { v, focused -> paint(v, focused, false) } }
        paint(back, false, false)
        paint(change, false, false)

        val list = view.findViewById<LinearLayout>(R.id.rowsLl_LanguageFrag)
        val current = Utils.getLanguage()
        chosen = AnyPlayer2Languages.indexOf(current)
        // The row index is also used with AnyPlayer2Languages.at, so both lists must match
        // position by position.
        LanguageRowPolicy.applicationLanguages(current).forEachIndexed { index, presentation ->
            val row = layoutInflater.inflate(R.layout.item_anyplayer2_setup_lang, list, false)
            row.findViewById<TextView>(R.id.markTv_AnyPlayer2SetupLang).text =
                AnyPlayer2Languages.at(index).code.uppercase()
            row.findViewById<TextView>(R.id.nameTv_AnyPlayer2SetupLang).text = presentation.title
            // This reads chosen when focus changes, not when the row is built.
            row.setOnFocusChangeListener { v, focused -> paint(v, focused, index == chosen) }
            row.setOnClickListener {
                chosen = index
                // Repaints every row so the old pick loses its mark, while isFocused keeps any
                // focus highlight.
                rows.forEachIndexed { i, other -> paint(other, other.isFocused, i == chosen) }
                change.requestFocus()
            }
            list.addView(row)
            rows += row
            paint(row, false, index == chosen)
        }
        // post waits until layout is done; isAdded skips the request if the fragment has been
        // detached by then.
        rows[chosen].post { if (isAdded) rows[chosen].requestFocus() }
    }

    private fun paint(view: View, focused: Boolean, selected: Boolean) {
        val context = view.context
        // Focus wins over selection: a picked row without focus gets surface_3, and any other
        // unfocused view gets surface_2.
        view.background = AnyPlayer2Focus.fill(context, 10f, when {
            focused -> AnyPlayer2Theme.accent()
            selected -> context.getColor(R.color.anyplayer2_surface_3)
            else -> context.getColor(R.color.anyplayer2_surface_2)
        })
        val text = if (focused) AnyPlayer2Theme.onAccent() else context.getColor(R.color.anyplayer2_text_primary)
        (view as? TextView)?.setTextColor(text)
        // A lookup that finds nothing is skipped, so one function serves both rows and buttons.
        view.findViewById<TextView?>(R.id.nameTv_AnyPlayer2SetupLang)?.setTextColor(text)
        view.findViewById<TextView?>(R.id.changeTitleTv_LanguageFrag)?.setTextColor(text)
        view.findViewById<TextView?>(R.id.changeIconTv_LanguageFrag)?.setTextColor(text)
        // INVISIBLE keeps the mark's space, so names stay aligned whether or not a row is picked.
        view.findViewById<TextView?>(R.id.markTv_AnyPlayer2SetupLang)?.visibility =
            if (selected) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        private const val ARG_WIZARD = "wizard"

        @JvmStatic
        fun forWizard() = AppLanguageFragment().apply { arguments = Bundle().apply { putBoolean(ARG_WIZARD, true) } }
    }
}
