/*
 * Drives the phone layout on a 411 by 891 dp screen. The first test taps a channel in the live
 * list, waits for the player page to show, then asks that page for a channel code and dismisses
 * the sheet. The other two tests call MobilePlayerTouchLayer and MobilePlayerSurface directly with
 * fixed inputs, without any activity.
 */
package com.velmevik.ui.mobile.live

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.ui.activities.main.Program
import com.velmevik.ui.activities.main.playlist.VideoFragment
import com.velmevik.ui.mobile.MobilePinGate
import com.velmevik.ui.mobile.PhoneProgram
import com.velmevik.ui.mobile.MobilePlayerSurface
import com.velmevik.ui.mobile.MobilePlayerTouchLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 2: the phone player page in VideoFragment, reached from the live tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MobilePlayerPageTest {

    @Test
    fun aTappedChannelOpensThePortraitPageAndTheChannelPinSheetAnswersOnce() {
        val activity = PhoneProgram.liveTab()
        val list = Program.screen(activity)!!.requireView().findViewById<RecyclerView>(R.id.channelsRv_MobileLiveFrag)
        // Clicking the first row is expected to make VideoFragment the current screen, and waitFor
        // polls until that fragment's phone root view is visible.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(Program.waitFor {
            (Program.screen(activity) as? VideoFragment)?.view?.findViewById<View>(R.id.mobileRootCl_VideoFrag)?.visibility == View.VISIBLE
        })
        val player = Program.screen(activity) as VideoFragment

        val answers = ArrayList<Boolean>()
        (player as MobilePinGate).askChannelCode("Film Club") { answers += it }
        val pin = player.requireView().findViewById<View>(R.id.mobilePinFl_VideoFrag)
        assertEquals(View.VISIBLE, pin.visibility)
        // Tapping the scrim behind the sheet counts as a refusal: the callback must run exactly
        // once with false, and the sheet must hide.
        pin.findViewById<View>(R.id.pinScrimV_MobileLibraryFrag).performClick()
        assertEquals(listOf(false), answers)
        assertEquals(View.GONE, pin.visibility)
    }

    @Test
    fun touchOwnsTheRowsAndZonesWhileThePointerServesOnlyAScreenWithoutFinger() {
        assertTrue(MobilePlayerTouchLayer.rows(true))
        assertTrue(MobilePlayerTouchLayer.zones(true))
        assertFalse(MobilePlayerTouchLayer.pointer(true))
        assertTrue(MobilePlayerTouchLayer.pointer(false))
        // Rows are released only when they were bound.
        assertFalse(MobilePlayerTouchLayer.releaseRows(null, false))
        assertTrue(MobilePlayerTouchLayer.releaseRows(true, false))
        // Bound rows are still held when the second argument is true.
        assertFalse(MobilePlayerTouchLayer.releaseRows(true, true))
    }

    @Test
    fun thePortraitSurfaceWaitsForAPortraitFrameAndKeepsSixteenToNine() {
        assertFalse(MobilePlayerSurface.frameIsCurrent(0, 0, true))
        assertFalse(MobilePlayerSurface.frameIsCurrent(2000, 1000, true))
        assertTrue(MobilePlayerSurface.frameIsCurrent(1080, 2340, true))
        // 1080 × 9 / 16 is 607.5, and the expected 607 shows the fraction is dropped.
        assertEquals(607, MobilePlayerSurface.portraitHeightPx(1080))
    }
}
