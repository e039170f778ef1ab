/*
 * Opens phone setup wizard steps one at a time as fragments over the live tab and checks how each
 * routes onward. Each step is built with forWizard and given route callbacks, and the tests count
 * calls to the forward route rather than following the navigation. PIN entry works by clicking key
 * views found by their label text. The last test calls the adult and controls policy objects
 * directly.
 */
package com.velmevik.ui.mobile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.access.AdultLock
import com.velmevik.main.setup.SetupWizard
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.Program
import com.velmevik.ui.activities.main.settings.AccessSettings
import com.velmevik.ui.mobile.niceplayer.auxiliary.MobileNicePlayerAuxiliaryFragment
import com.velmevik.ui.mobile.playlist.MobileChannelListsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 5: the phone setup wizard steps, opened in the program as the wizard opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MobileWizardStepsTest {

    /**
     * Starts on the live tab and puts the given fragment on screen, returning the activity for
     * later screen checks.
     */
    private fun open(fragment: Fragment): MainActivity {
        val activity = PhoneProgram.liveTab()
        PhoneProgram.open(activity, fragment)
        return activity
    }

    /**
     * Finds the child row whose label equals the localized string; first throws if none matches,
     * which fails the test.
     */
    private fun rowTitled(parent: ViewGroup, res: Int): View = (0 until parent.childCount).map { parent.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.labelTv_MobileSettingsSection).text.toString() == IPTVApplication.getStringUI(res) }

    /**
     * Types a code by clicking, for each digit in order, the key whose label is that digit.
     */
    private fun press(fragment: Fragment, digits: String) {
        val keys = fragment.requireView().findViewById<ViewGroup>(R.id.keysGl_MobileAdultFrag)
        for (digit in digits) {
            (0 until keys.childCount).map { keys.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.pinKeyTv_MobileLibraryFrag).text.toString() == digit.toString() }
                .performClick()
        }
    }

    @Test
    fun theAdultStepCreatesThePinTwiceOverThenMovesOn() {
        var next = 0
        // The first route does nothing and the second counts how many times the step moves on.
        val adult = MobileAdultFragment.forWizard().setWizardRoutes({}, { next++ })
        open(adult)
        val actions = adult.requireView().findViewById<ViewGroup>(R.id.actionsLl_MobileAdultFrag)
        // Choosing the adult lock row opens the code entry, which must be visible before digits
        // are typed.
        rowTitled(actions, R.string.anyplayer2_setup_adult_lock).performClick()
        assertEquals(View.VISIBLE, adult.requireView().findViewById<View>(R.id.codeV_MobileAdultFrag).visibility)
        press(adult, "1234")
        // The mismatched confirmation 1235 saves no PIN; entering 1234 once more completes it, so
        // the first code is kept and only the confirmation is asked again.
        press(adult, "1235")
        assertFalse(AccessSettings.hasMainPin())
        press(adult, "1234")
        assertTrue(AccessSettings.hasMainPin())
        assertTrue(AdultLock.offered())
        // Saving the PIN also marks the adult lock as offered and moves the wizard on exactly
        // once.
        assertEquals(1, next)
    }

    @Test
    fun theControlsTourEndsTheWizard() {
        val controls = MobileControlsFragment.forWizard().setWizardBack {}
        val activity = open(controls)
        // SetupWizard.begin runs after the fragment is open and before the finish button is
        // pressed, which then marks the wizard done.
        SetupWizard.begin()
        val view = controls.requireView()
        // One Next click per slide walks past the last slide to the finish panel, which shows one
        // card per entry in finishCards.
        repeat(MobileControlsPolicy.slides.size) { view.findViewById<View>(R.id.nextTv_MobileControlsFrag).performClick() }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.finishLl_MobileControlsFrag).visibility)
        assertEquals(MobileControlsPolicy.finishCards.size,
            view.findViewById<ViewGroup>(R.id.cardsLl_MobileControlsFrag).childCount)
        view.findViewById<View>(R.id.startTv_MobileControlsFrag).performClick()
        assertTrue(SetupWizard.done())
        // Finishing replaces the screen, so the test polls until the controls fragment is no
        // longer current.
        assertTrue(Program.waitFor { Program.screen(activity) !is MobileControlsFragment })
    }

    @Test
    fun theListsStepGoesOnWithTheProviderListAndHidesBackWhenItCannotGoBack() {
        var next = 0
        // The false first argument hides Back because the step cannot go back; the third of the
        // four routes counts forward moves.
        val lists = MobileChannelListsFragment.forWizard().setWizardRoutes(false, {}, { next++ }, {})
        open(lists)
        val view = lists.requireView()
        assertEquals(View.GONE, view.findViewById<View>(R.id.backBtnTv_MobileChannelListsFrag).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.createTv_MobileChannelListsFrag).visibility)
        // At least one list, the provider's, is present when the primary button moves on.
        assertTrue(view.findViewById<ViewGroup>(R.id.listsLl_MobileChannelListsFrag).childCount >= 1)
        view.findViewById<View>(R.id.primaryBtnTv_MobileChannelListsFrag).performClick()
        assertEquals(1, next)
    }

    @Test
    fun theTimeScreenOpensTheZonesAndBackReturnsToTheTimeBeforeLeaving() {
        val time = MobileNicePlayerAuxiliaryFragment.newTimeInstance()
        open(time)
        val view = time.requireView()
        // Tapping the time zone row shows the zone panel with at least one zone row.
        view.findViewById<View>(R.id.timeZoneRowLl_NicePlayerAux).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.timezoneLl_NicePlayerAux).visibility)
        assertTrue(view.findViewById<ViewGroup>(R.id.timezoneRowsLl_NicePlayerAux).childCount > 0)
        // The first back returns to the time panel and is consumed; the second is not, leaving
        // back to the caller.
        assertTrue(time.consumeSystemBack())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.timeLl_NicePlayerAux).visibility)
        assertFalse(time.consumeSystemBack())
    }

    @Test
    fun theAdultSheetAsksForTheRightCodeForEachAction() {
        // LOCK_WITH_PIN with true needs no sheet stage, verifying for CHANGE_PIN leads on to
        // creating a new code, and a wrong code at VERIFY shows the wrong-code message.
        assertEquals(null, MobileAdultPolicy.sheetStage(com.velmevik.main.setup.AdultSetupState.Action.LOCK_WITH_PIN, true))
        assertEquals(com.velmevik.main.setup.AdultCodeForm.Stage.CREATE,
            MobileAdultPolicy.afterVerify(com.velmevik.main.setup.AdultSetupState.Action.CHANGE_PIN))
        assertEquals(R.string.anyplayer2_setup_adult_verify_wrong,
            MobileAdultPolicy.codeStatus(com.velmevik.main.setup.AdultCodeForm.Stage.VERIFY, true))
        assertEquals(0, MobileControlsPolicy.swipeStep(39f, 0f))
        assertEquals(1, MobileControlsPolicy.swipeStep(-40f, 40f))
    }
}
