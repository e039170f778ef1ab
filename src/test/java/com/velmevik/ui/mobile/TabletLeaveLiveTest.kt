package com.velmevik.ui.mobile

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.velmevik.R
import com.velmevik.main.setup.SetupWizard
import com.velmevik.stubs.provider.Provider
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.Program
import com.velmevik.ui.activities.main.playlist.VideoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 2 on a tablet: the two-panel live window comes back laid out when the activity is created again from its saved state. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class TabletLeaveLiveTest {

    private fun box(v: View): Rect {
        val xy = IntArray(2)
        v.getLocationInWindow(xy)
        return Rect(xy[0], xy[1], xy[0] + v.width, xy[1] + v.height)
    }

    @Test
    fun aRecreatedActivityLaysTheRestoredLiveWindowOutBesideTheList() {
        Program.signedIn("DEMO0001")
        SetupWizard.markDone()
        Provider.start()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(Program.waitFor {
            first.get().supportFragmentManager.findFragmentById(R.id.tabletPlayerHostFl_MainAct)?.view != null
        })
        val saved = Bundle()
        first.saveInstanceState(saved).pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).create(saved)
        val activity = again.get()
        // Checked before the page is built: a window left unlaid gets no width, and its action row waits for one forever.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tabletPlayerHostFl_MainAct).visibility)
        again.start().restoreInstanceState(saved).postCreate(saved).resume().visible()
        val window = { activity.supportFragmentManager.findFragmentById(R.id.tabletPlayerHostFl_MainAct) as? VideoFragment }
        val list = activity.findViewById<View>(R.id.fragmentContainerRl)
        assertTrue(Program.waitFor {
            val video = box(activity.playerView)
            activity.isTabletLiveWindow(window()) && video.width() > 0 && box(list).right <= video.left &&
                video == box(window()!!.requireView().findViewById(R.id.mobileVideoStageFl_VideoFrag)) &&
                (activity.playerView.getChildAt(0) as? PlayerView)?.player?.playbackState == Player.STATE_READY
        })
    }
}
