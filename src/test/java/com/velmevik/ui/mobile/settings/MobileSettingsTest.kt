/*
 * Runs the phone settings flows on a 411 by 891 dp screen, and each test starts from the live tab
 * through started(). Screens are found through Program.screen and waited for with Program.waitFor.
 * Each time test sets NtpTime before it opens its page, so the rows it checks start from a known
 * state. consumeSystemBack is expected to return true while the page still has something to close,
 * and false once nothing is left. The last test needs no view: it calls MobilePinFlow, which maps
 * the string id of the requested field to a step.
 */
package com.velmevik.ui.mobile.settings

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velmevik.R
import com.velmevik.main.time.NtpTime
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.Program
import com.velmevik.ui.activities.main.settings.drawer.SettingsTimePage
import com.velmevik.ui.mobile.MobileChoiceSheetView
import com.velmevik.ui.mobile.MobileManualTimeFragment
import com.velmevik.ui.mobile.PhoneProgram
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 3 and 4: the phone settings page and the phone time screen, from the program's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MobileSettingsTest {

    private fun started(): MainActivity = PhoneProgram.liveTab()

    private fun rows(fragment: MobileSettingsFragment): ViewGroup =
        fragment.requireView().findViewById(R.id.rowsLl_MobileSettingsFrag)

    private fun title(fragment: MobileSettingsFragment): String =
        fragment.requireView().findViewById<TextView>(R.id.titleTv_MobileSettingsFrag).text.toString()

    @Test
    fun settingsOpenAsAPageWithTheCatalogSectionsAndBackLeavesAPageFirst() {
        val activity = started()
        assertTrue(activity.openSettingsDrawer())
        assertTrue(Program.waitFor { Program.screen(activity) is MobileSettingsFragment })
        val settings = Program.screen(activity) as MobileSettingsFragment
        val rootTitle = title(settings)
        assertTrue(rows(settings).childCount > 0)

        // The first row opens a sub-page inside the same fragment, and the only sign of it checked
        // here is the changed title.
        rows(settings).getChildAt(0).performClick()
        assertTrue(title(settings) != rootTitle)
        assertTrue(settings.consumeSystemBack())
        assertEquals(rootTitle, title(settings))
        // At the root nothing is left to close, so Back is not consumed.
        assertFalse(settings.consumeSystemBack())
    }

    @Test
    fun theServersRowOpensTheTimeScreenWithTheServerSheet() {
        val activity = started()
        NtpTime.setEnabled(true)
        activity.openTimeFullScreen(SettingsTimePage.SERVERS)
        assertTrue(Program.waitFor { Program.screen(activity) is MobileTimeSettingsFragment })
        val time = Program.screen(activity) as MobileTimeSettingsFragment
        val sheet = time.requireView().findViewById<MobileChoiceSheetView>(R.id.sheetV_MobileTime)
        assertTrue(sheet.isOpen)
        // Back closes the sheet before it leaves the screen.
        assertTrue(time.consumeSystemBack())
        assertFalse(sheet.isOpen)
        assertFalse(time.consumeSystemBack())
    }

    @Test
    fun turningNetworkTimeOffDimsTheServerRowAndKeepsTheSheetShut() {
        val activity = started()
        NtpTime.setEnabled(true)
        activity.openTimeFullScreen(SettingsTimePage.ZONE)
        assertTrue(Program.waitFor { Program.screen(activity) is MobileTimeSettingsFragment })
        val view = Program.screen(activity)!!.requireView()
        // NtpTime was turned on before the page opened, so this one click must switch it off.
        view.findViewById<View>(R.id.ntpToggleRowLl_MobileTime).performClick()
        assertFalse(NtpTime.enabled())
        val serverRow = view.findViewById<View>(R.id.ntpServerRowLl_MobileTime)
        assertFalse(serverRow.isEnabled)
        serverRow.performClick()
        assertFalse(view.findViewById<MobileChoiceSheetView>(R.id.sheetV_MobileTime).isOpen)
    }

    @Test
    fun theManualTimeRowOpensThePhoneWheels() {
        val activity = started()
        NtpTime.setEnabled(false)
        // Network time is off, and the MANUAL page is then expected to show
        // MobileManualTimeFragment in place of the time screen.
        activity.openTimeFullScreen(SettingsTimePage.MANUAL)
        assertTrue(Program.waitFor { Program.screen(activity) is MobileManualTimeFragment })
    }

    @Test
    fun thePinSheetStepsFollowTheFieldTheControllerAsksFor() {
        assertEquals(MobilePinFlow.Step.CREATE, MobilePinFlow.step(R.string.passcode))
        assertEquals(MobilePinFlow.Badge.PRIMARY, MobilePinFlow.badge(MobilePinFlow.Step.CREATE))
        assertEquals(2, MobilePinFlow.number(MobilePinFlow.step(R.string.passcode_new)))
        assertTrue(MobilePinFlow.showsRemove(MobilePinFlow.step(R.string.passcode_current)))
        // The CURRENT step does not submit on its own when the fourth digit is entered.
        assertFalse(MobilePinFlow.submitsOnFourthDigit(MobilePinFlow.Step.CURRENT))
        // With four digits, the message id passcode_error2 restarts entry, and an id of 0 does
        // not.
        assertTrue(MobilePinFlow.restartsEntry(4, R.string.passcode_error2))
        assertFalse(MobilePinFlow.restartsEntry(4, 0))
    }
}
