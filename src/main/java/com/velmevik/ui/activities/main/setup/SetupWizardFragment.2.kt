package com.velmevik.ui.activities.main.setup

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.velmevik.R
import com.velmevik.main.access.AdultLock
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.setup.AdultCodeForm
import com.velmevik.main.setup.AdultSetupState
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme

class SetupWizardFragment : BaseFragment(), OnboardingSurface {

    private lateinit var acCellsLl: LinearLayout
    private lateinit var acKeypadLl: LinearLayout
    private lateinit var adBackTv: TextView
    private lateinit var adBottomCardLl: LinearLayout
    private lateinit var adBottomIconTv: TextView
    private lateinit var adHintTv: TextView
    private lateinit var adLeadTv: TextView
    private lateinit var adNextTv: TextView
    private lateinit var adOptionOne: View
    private lateinit var adOptionTwo: View
    private lateinit var adStepTv: TextView
    private lateinit var adTitleTv: TextView
    private lateinit var adTopCardLl: LinearLayout
    private lateinit var adTopDividerV: View
    private lateinit var adTopIconTv: TextView
    private lateinit var adTopKvLl: LinearLayout
    private lateinit var adTopNoteTv: TextView
    private lateinit var adTopTitleTv: TextView

    /**
     * -1 means no step is shown yet. The adult handlers below act only while step is 2.
     */
    private var step = -1

    // ── O passo do bloqueio adulto.

    private var adultChoiceInitialized = false
    private var adultProtect = false
    private var adultForm: AdultCodeForm? = null
    private var adultCursor = 0
    private var adultZone = 0
    private val adultCells = ArrayList<TextView>()
    private val adultKeys = ArrayList<TextView>()

    /** Mostra o passo do bloqueio adulto. */
    private fun showAdultStep() {
        // Sem grupo adulto, não há o que oferecer — segue para o próximo passo.
        val groups = AdultLock.adultGroups()
        // With no adult group there is nothing to offer, and the step passes straight on.
        if (groups.isEmpty()) {
            nextStep()
            return
        }
        // Only the first adult group is named and counted in the lead text.
        val group = groups.first()
        val count = ChannelsManager.shared().getChannels().count { group == it.group }
        val locked = AdultLock.locked()
        // Defaults to protecting only on the first showing. Later returns to this step keep the
        // choice, for example false after LEAVE_OPEN.
        if (!adultChoiceInitialized) {
            adultProtect = true
            adultChoiceInitialized = true
        }

        adTitleTv.text = getStringUI(R.string.anyplayer2_setup_adult_title)
        adLeadTv.text = if (locked) {
            getStringUI(R.string.anyplayer2_setup_adult_done, group)
        } else {
            getStringUI(R.string.anyplayer2_setup_adult_sub, group, count)
        }

        updateFrames()
        renderAdult()
    }

    private fun renderAdult() {
        val accent = AnyPlayer2Theme.accent()
        val locked = AdultLock.locked()
        val actions = AdultSetupState.availableActions(locked)

        adStepTv.text = OnboardingSteps.label(scaleScreen())

        val views = listOf(adOptionOne, adOptionTwo)
        views.forEachIndexed { index, row ->
            val action = actions.getOrNull(index)
            // There are two row views, so at most two actions show. Rows without an action are
            // removed from the layout.
            if (action == null) {
                row.visibility = View.GONE
                return@forEachIndexed
            }
            row.visibility = View.VISIBLE
            // An option shows focus only when focus is in the options zone (0) and the cursor is
            // on that row. Zone 1 is Back and zone 2 is Next.
            renderAdultOption(row, action, focused = adultZone == 0 && adultCursor == index, accent = accent)
        }

        adTopCardLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0)
        // Clipping to the outline keeps the card's children inside its rounded corners.
        adTopCardLl.clipToOutline = true
        adBottomCardLl.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), 0)
        adBottomCardLl.clipToOutline = true
        paintCardIcon(adTopIconTv, "shield", accent)
        paintCardIcon(adBottomIconTv, "info", accent)
        adTopTitleTv.text = getStringUI(
            if (locked) R.string.anyplayer2_setup_adult_locked_title else R.string.anyplayer2_setup_adult_summary_title
        )
        adTopDividerV.visibility = View.VISIBLE
        adTopKvLl.visibility = if (locked) View.GONE else View.VISIBLE
        adTopNoteTv.visibility = if (locked) View.VISIBLE else View.GONE

        adHintTv.setText(if (locked) R.string.anyplayer2_setup_adult_dpad_locked else R.string.anyplayer2_setup_adult_dpad_choice)

        // INVISIBLE keeps Back's space, so the other controls don't shift when it is hidden.
        adBackTv.visibility = if (hasPreviousStep()) View.VISIBLE else View.INVISIBLE
        val continues = AdultSetupState.showsContinue(locked)
        adNextTv.visibility = if (continues) View.VISIBLE else View.GONE
        // When Continue is hidden, focus can't stay on it (zone 2), so it moves back to the
        // options (zone 0).
        if (!continues && adultZone == 2) adultZone = 0

        paintRestoreButton(adBackTv, adultZone == 1)
        if (continues) paintRestoreButton(adNextTv, adultZone == 2)

        bindAdultPointer()
    }

    private fun renderAdultOption(row: View, action: AdultSetupState.Action, focused: Boolean, accent: Int) {
        val (icon, title, sub) = when (action) {
            AdultSetupState.Action.LOCK_WITH_PIN -> Triple("lock", R.string.anyplayer2_setup_adult_lock, R.string.anyplayer2_setup_adult_lock_sub)
            AdultSetupState.Action.LEAVE_OPEN -> Triple("lock_open", R.string.anyplayer2_setup_adult_skip, R.string.anyplayer2_setup_adult_open_sub)
            AdultSetupState.Action.CHANGE_PIN -> Triple("lock", R.string.anyplayer2_setup_adult_change, R.string.anyplayer2_setup_adult_change_sub)
            AdultSetupState.Action.REMOVE_LOCK -> Triple("lock_open", R.string.anyplayer2_setup_adult_unlock, R.string.anyplayer2_setup_adult_unlock_sub)
        }
        val corner = dp(11)
        row.background = rounded(dp(14), color(R.color.anyplayer2_surface_1), if (focused) accent else color(R.color.anyplayer2_outline))

        val iconView: TextView = row.findViewById(R.id.iconTv_AnyPlayer2SetupAdultOption)
        iconView.text = icon
        iconView.setTextColor(accent)
        iconView.background = rounded(corner, color(R.color.anyplayer2_surface_3), 0)

        row.findViewById<TextView>(R.id.titleTv_AnyPlayer2SetupAdultOption).setText(getStringUI(title))
        row.findViewById<TextView>(R.id.subtitleTv_AnyPlayer2SetupAdultOption).setText(getStringUI(sub))

        val mark: TextView = row.findViewById(R.id.markTv_AnyPlayer2SetupAdultOption)
        when (AdultSetupState.markOf(action)) {
            AdultSetupState.Mark.CHECK -> {
                // A marca segue adultProtect: LOCK_WITH_PIN quando true, as outras opções quando false.
                val chosen = when (action) {
                    AdultSetupState.Action.LOCK_WITH_PIN -> adultProtect
                    else -> !adultProtect
                }
                mark.text = "check"
                mark.setTextColor(accent)
                // INVISIBLE keeps the mark's space, so the rows stay aligned whether or not they
                // are checked.
                mark.visibility = if (chosen) View.VISIBLE else View.INVISIBLE
            }
            AdultSetupState.Mark.CHEVRON -> {
                mark.text = "chevron_right"
                mark.setTextColor(if (focused) accent else color(R.color.anyplayer2_text_tertiary))
                mark.visibility = View.VISIBLE
            }
            else -> Unit
        }
        AnyPlayer2Motion.focusScale(row, focused, 1.02f)
    }

    /** Ativa uma opção da etapa pelo índice de exibição; o estado do bloqueio decide as opções. */
    private fun activateAdultRow(index: Int) {
        // Activations that arrive when the adult step isn't shown are ignored.
        if (step != 2) return
        val action = AdultSetupState.availableActions(AdultLock.locked()).getOrNull(index) ?: return
        when (action) {
            // lockAdult runs only while passwordDialogShown() is false, so a repeated press
            // doesn't start it a second time.
            AdultSetupState.Action.LOCK_WITH_PIN -> { adultProtect = true; if (!passwordDialogShown()) lockAdult() }
            AdultSetupState.Action.LEAVE_OPEN -> { adultProtect = false; leaveAdultStep() }
            AdultSetupState.Action.CHANGE_PIN -> if (!passwordDialogShown()) changePassword()
            AdultSetupState.Action.REMOVE_LOCK -> showAdultCode(AdultCodeForm.Stage.VERIFY)
        }
    }

    /** Deixa o passo do bloqueio adulto. */
    private fun leaveAdultStep() {
        if (step != 2) return
        // The lock is marked as offered before moving on, whichever choice led here.
        AdultLock.markOffered()
        nextStep()
    }

    // ── O formulário do PIN.

    /** Mostra o formulário do PIN no estágio dado. */
    private fun showAdultCode(stage: AdultCodeForm.Stage) {
        if (step != 2) return
        // Each showing starts a new form at the given stage, so nothing typed earlier carries
        // over.
        adultForm = AdultCodeForm(stage)

        buildAdultCells()
        buildAdultKeypad()

        updateFrames()
        renderAdultCode()
    }

    /** Volta ao passo do bloqueio adulto. */
    private fun leaveAdultCode() {
        // Leaving the form clears it and puts focus back on the first option.
        adultForm = null
        adultZone = 0
        adultCursor = 0
        showAdultStep()
    }

    private fun buildAdultCells() {
        // Cells are built once and reused each time the form is shown again. Without this guard a
        // second showing would add four more cells.
        if (adultCells.isNotEmpty()) return
        val inflater = LayoutInflater.from(requireContext())
        val width = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_adult_cell_w)
        val height = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_adult_cell_h)
        val gap = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_adult_cell_gap)
        // Only the cells after the first get a start margin. For example, four cells of width w
        // take 4w + 3·gap.
        repeat(4) { i ->
            val cell = inflater.inflate(R.layout.item_anyplayer2_setup_adult_key, acCellsLl, false) as TextView
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.anyplayer2_ts_setup_adult_cell))
            val lp = LinearLayout.LayoutParams(width, height)
            if (i > 0) lp.marginStart = gap
            acCellsLl.addView(cell, lp)
            adultCells += cell
        }
    }

    private fun buildAdultKeypad() {
        // Same rule as the cells: the keypad is built once and kept for later showings of the
        // form.
        if (adultKeys.isNotEmpty()) return
        val inflater = LayoutInflater.from(requireContext())
        val hgap = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_adult_key_gap_h)
        val vgap = resources.getDimensionPixelSize(R.dimen.anyplayer2_setup_adult_key_gap_v)
        var row: LinearLayout? = null
        var currentRow = -1
        // Rows are built in the order of KEYS. A new LinearLayout starts whenever key.row changes,
        // so KEYS must list each row's keys together. A row number that appears again later would
        // produce an extra row.
        for (key in AdultCodeForm.KEYS) {
            if (key.row != currentRow) {
                currentRow = key.row
                row = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    clipChildren = false
                    clipToPadding = false
                }
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                // Only rows after the first get a top margin, so the gaps fall between rows.
                if (currentRow > 0) lp.topMargin = vgap
                acKeypadLl.addView(row, lp)
            }
            val cell = inflater.inflate(R.layout.item_anyplayer2_setup_adult_key, row, false) as TextView
            if (key.erase) {
                // The erase key shows a symbol-font name rather than a digit, so it gets a spoken
                // label through contentDescription.
                cell.typeface = ResourcesCompat.getFont(requireContext(), R.font.material_symbols_rounded)
                cell.text = "backspace"
                cell.contentDescription = getStringUI(R.string.anyplayer2_pin_key_backspace)
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.anyplayer2_ts_setup_adult_key_fn))
            } else {
                cell.text = key.digit.toString()
            }
            // These layout params are the ones inflate made from the row as parent, so marginStart
            // can be set on them directly.
            val lp = cell.layoutParams as LinearLayout.LayoutParams
            if (key.column > 0) lp.marginStart = hgap
            row?.addView(cell, lp)
            adultKeys += cell
        }
    }

}
