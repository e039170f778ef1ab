package com.velmevik.ui.activities.main.setup

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R
import com.velmevik.main.setup.AdultCodeForm
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge

class SetupWizardFragment : BaseFragment(), OnboardingSurface {

    /**
     * Order matters: a key's position in this list is the index passed to the form's focusKey and
     * selectAdultCodeKey, and it is compared against form.cursor.
     */
    private val adultKeys = ArrayList<TextView>()
    private var pointer: AnyPlayer2PointerBridge? = null

    private var adultForm: AdultCodeForm? = null
    private var adultCursor = 0

    // 0 = option rows, 1 = back button, 2 = next button
    private var adultZone = 0
    private var focus = 0

    private lateinit var adultCl: View
    private lateinit var adultCodeCl: View

    private lateinit var adTitleTv: TextView
    private lateinit var adStepTv: TextView
    private lateinit var adLeadTv: TextView
    private lateinit var adOptionOne: View
    private lateinit var adOptionTwo: View
    private lateinit var adTopCardLl: LinearLayout
    private lateinit var adTopIconTv: TextView
    private lateinit var adTopTitleTv: TextView
    private lateinit var adTopDividerV: View
    private lateinit var adTopKvLl: LinearLayout
    private lateinit var adTopNoteTv: TextView
    private lateinit var adBottomCardLl: LinearLayout
    private lateinit var adBottomIconTv: TextView
    private lateinit var adHintTv: TextView
    private lateinit var adBackTv: TextView
    private lateinit var adNextTv: TextView

    private lateinit var acTitleTv: TextView
    private lateinit var acStepTv: TextView
    private lateinit var acLeadTv: TextView
    private lateinit var acCellsLl: LinearLayout
    private lateinit var acKeypadLl: LinearLayout
    private lateinit var acTopCardLl: LinearLayout
    private lateinit var acHowIconTv: TextView
    private lateinit var acScreenIconTv: TextView
    private lateinit var acRemoteIconTv: TextView
    private lateinit var acBottomCardLl: LinearLayout
    private lateinit var acNoteIconTv: TextView
    private lateinit var acStatusLl: LinearLayout
    private lateinit var acStatusIconTv: TextView
    private lateinit var acStatusTv: TextView
    private lateinit var acHintTv: TextView
    private lateinit var acCancelTv: TextView

    /**
     * Lookups are scoped to each frame because both headers reuse setupHeaderTitle and
     * setupHeaderStep. Searching from the root view could return the other frame's header.
     */
    private fun bindAdultFrame(view: View) {
        adultCl = view.findViewById(R.id.adultCl_SetupFrag)
        val header = adultCl.findViewById<View>(R.id.setupHeader_Adult)
        adTitleTv = header.findViewById(R.id.setupHeaderTitle)
        adStepTv = header.findViewById(R.id.setupHeaderStep)
        adLeadTv = adultCl.findViewById(R.id.leadTv_SetupAdult)
        adOptionOne = adultCl.findViewById(R.id.optionOne_SetupAdult)
        adOptionTwo = adultCl.findViewById(R.id.optionTwo_SetupAdult)
        adTopCardLl = adultCl.findViewById(R.id.topCardLl_SetupAdult)
        adTopIconTv = adultCl.findViewById(R.id.topIconTv_SetupAdult)
        adTopTitleTv = adultCl.findViewById(R.id.topTitleTv_SetupAdult)
        adTopDividerV = adultCl.findViewById(R.id.topDividerV_SetupAdult)
        adTopKvLl = adultCl.findViewById(R.id.topKvLl_SetupAdult)
        adTopNoteTv = adultCl.findViewById(R.id.topNoteTv_SetupAdult)
        adBottomCardLl = adultCl.findViewById(R.id.bottomCardLl_SetupAdult)
        adBottomIconTv = adultCl.findViewById(R.id.bottomIconTv_SetupAdult)
        adHintTv = adultCl.findViewById(R.id.dpadHintTv_SetupAdult)
        adBackTv = adultCl.findViewById(R.id.backTv_SetupAdult)
        adNextTv = adultCl.findViewById(R.id.nextTv_SetupAdult)

        adultCodeCl = view.findViewById(R.id.adultCodeCl_SetupFrag)
        val codeHeader = adultCodeCl.findViewById<View>(R.id.setupHeader_AdultCode)
        acTitleTv = codeHeader.findViewById(R.id.setupHeaderTitle)
        acStepTv = codeHeader.findViewById(R.id.setupHeaderStep)
        acLeadTv = adultCodeCl.findViewById(R.id.leadTv_SetupAdultCode)
        acCellsLl = adultCodeCl.findViewById(R.id.cellsLl_SetupAdultCode)
        acKeypadLl = adultCodeCl.findViewById(R.id.keypadLl_SetupAdultCode)
        acTopCardLl = adultCodeCl.findViewById(R.id.topCardLl_SetupAdultCode)
        acHowIconTv = adultCodeCl.findViewById(R.id.howIconTv_SetupAdultCode)
        acScreenIconTv = adultCodeCl.findViewById(R.id.howScreenIconTv_SetupAdultCode)
        acRemoteIconTv = adultCodeCl.findViewById(R.id.howRemoteIconTv_SetupAdultCode)
        acBottomCardLl = adultCodeCl.findViewById(R.id.bottomCardLl_SetupAdultCode)
        acNoteIconTv = adultCodeCl.findViewById(R.id.noteIconTv_SetupAdultCode)
        acStatusLl = adultCodeCl.findViewById(R.id.statusLl_SetupAdultCode)
        acStatusIconTv = adultCodeCl.findViewById(R.id.statusIconTv_SetupAdultCode)
        acStatusTv = adultCodeCl.findViewById(R.id.statusTv_SetupAdultCode)
        acHintTv = adultCodeCl.findViewById(R.id.dpadHintTv_SetupAdultCode)
        acCancelTv = adultCodeCl.findViewById(R.id.cancelTv_SetupAdultCode)
    }

    private fun bindAdultPointer() {
        // Clear the previous bridge before building a new one, so views bound for an earlier
        // screen stop reacting.
        pointer?.clear()
        val bridge = AnyPlayer2PointerBridge(pointerRoot())
        pointer = bridge
        // The index is the row's position in this two-item list, so option two keeps cursor 1 even
        // when option one is hidden. Hidden rows get no binding.
        listOf(adOptionOne, adOptionTwo).forEachIndexed { index, view ->
            if (view.visibility == View.VISIBLE) {
                bridge.bind(
                    view,
                    {
                        // The first callback only moves focus. Re-rendering only when the zone or
                        // cursor actually changes avoids redrawing on repeated calls for the
                        // already focused row.
                        if (adultZone != 0 || adultCursor != index) {
                            adultZone = 0
                            adultCursor = index
                            renderAdult()
                        }
                    },
                    { activateAdultRow(index) },
                )
            }
        }
        // Back is always bound. Next is bound only while visible, so a hidden Next cannot be
        // reached by pointer.
        bridge.bind(
            adBackTv,
            {
                if (adultZone != 1) {
                    adultZone = 1
                    renderAdult()
                }
            },
            { previousStep() },
        )
        if (adNextTv.visibility == View.VISIBLE) {
            bridge.bind(
                adNextTv,
                {
                    if (adultZone != 2) {
                        adultZone = 2
                        renderAdult()
                    }
                },
                { leaveAdultStep() },
            )
        }
    }

    private fun bindAdultCodePointer() {
        // With no form there is nothing to bind, and the current bridge is left as it is.
        val form = adultForm ?: return
        pointer?.clear()
        val bridge = AnyPlayer2PointerBridge(pointerRoot())
        pointer = bridge
        // These callbacks capture this form instance, so replacing adultForm requires calling this
        // method again.
        adultKeys.forEachIndexed { index, view ->
            bridge.bind(
                view,
                {
                    // Same guard as the option rows: render only when focus moves to a different
                    // key or arrives from another zone.
                    if (form.zone != AdultCodeForm.Zone.KEYPAD || form.cursor != index) {
                        form.focusKey(index)
                        renderAdultCode()
                    }
                },
                { selectAdultCodeKey(form, index) },
            )
        }
        bridge.bind(
            acCancelTv,
            {
                if (form.zone != AdultCodeForm.Zone.CANCEL) {
                    form.focus(AdultCodeForm.Zone.CANCEL)
                    renderAdultCode()
                }
            },
            { leaveAdultCode() },
        )
    }

}
