/*
 * These tests check the two-panel live window on a landscape screen 1280 dp wide and 800 dp high.
 * The channel list sits in fragmentContainerRl on the left, and a VideoFragment sits in
 * tabletPlayerHostFl_MainAct beside it. Each test reaches the live tab through
 * PhoneProgram.liveTab, or builds MainActivity step by step, then polls with Program.waitFor until
 * layout and playback settle. After that it compares window-relative rectangles from box. playing
 * gives a stream only while the player is ready, so null means nothing plays yet and a new string
 * means a new stream.
 */
package com.velmevik.ui.mobile

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.managers.EPGDatabaseManager
import com.velmevik.main.setup.SetupWizard
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.stubs.provider.Provider
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.Program
import com.velmevik.ui.activities.main.playlist.VideoFragment
import com.velmevik.ui.mobile.live.MobileLiveBackPolicy.Layer
import com.velmevik.ui.mobile.live.TabletLandscapeChrome
import com.velmevik.ui.mobile.settings.MobileSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 2 on a tablet: the two-panel live window (TabletLiveHost) from the program's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class TabletLiveWindowTest {

    /**
     * Turns a view's position in the window plus its size into a Rect, so views under different
     * parents (list fragment, player view, video page) can be compared directly; a view at (320,
     * 0) that is 960 wide and 540 high gives Rect(320, 0, 1280, 540).
     */
    private fun box(v: View): Rect {
        val xy = IntArray(2)
        v.getLocationInWindow(xy)
        return Rect(xy[0], xy[1], xy[0] + v.width, xy[1] + v.height)
    }

    /** The stream the activity's player view shows once it is ready. */
    private fun playing(activity: MainActivity): String? = (activity.playerView.getChildAt(0) as? PlayerView)?.player
        ?.takeIf { it.playbackState == Player.STATE_READY }?.currentMediaItem?.localConfiguration?.uri?.toString()

    /**
     * Checks where the page's action row lands, that its visible columns share its width equally,
     * and that picking a channel in the list switches the stream without replacing the window.
     */
    @Test
    fun theListStandsBesideThePlayerAndAChannelPickedInItPlaysInTheWindow() {
        Program.allChannels()
        // liveTab returns only once the channel list has at least one item.
        val activity = PhoneProgram.liveTab()
        // The window is looked up by its host container, not by tag; the cast fails the test if
        // anything but a VideoFragment is hosted there.
        val window = activity.supportFragmentManager.findFragmentById(R.id.tabletPlayerHostFl_MainAct) as VideoFragment
        assertTrue(activity.isTabletLiveWindow(window))
        val page = window.requireView()
        val row = page.findViewById<View>(R.id.mobileActionsSv_VideoFrag)
        val channels = page.findViewById<View>(R.id.mobileChannelsBtnLl_VideoFrag)
        // The action row is laid out under the band, so its columns get their widths and the page stops waiting for it.
        assertTrue(Program.waitFor { row.height > 0 && channels.width > 0 && playing(activity) != null })
        // The row's top is measured in pixels and divided by density, so it can be compared with
        // actionsTopDp, which works in dp from the screen height (800 dp under the configured
        // qualifiers).
        val density = page.resources.displayMetrics.density
        val frameDp = page.resources.configuration.screenHeightDp
        assertEquals(TabletLandscapeChrome.actionsTopDp(frameDp), Math.round(box(row).top / density))
        assertTrue(box(page).contains(box(row)))
        val actions = page.findViewById<ViewGroup>(R.id.mobileActionsLl_VideoFrag)
        // Only visible children count as columns. A hidden button would otherwise shrink the
        // expected share.
        val shown = (0 until actions.childCount).map { actions.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
        assertTrue(shown.all { it.width == channels.width })
        // The row's width divided by the number of shown columns must match the Channels column
        // within shown.size pixels, one pixel of rounding per column; a 600 px row with 4 columns
        // expects 150, so 147 to 153 passes.
        assertEquals(row.width.toFloat() / shown.size, channels.width.toFloat(), shown.size.toFloat())

        // Two panels: the channel list on the left, the video beside it in the page's window.
        val list = PhoneProgram.live(activity)!!.requireView().findViewById<RecyclerView>(R.id.channelsRv_MobileLiveFrag)
        // The list's right edge may touch the video's left edge but not cross it, and the video
        // must have a real width. Its rectangle must equal the page's video stage exactly.
        val video = box(activity.playerView)
        assertTrue(box(list).right <= video.left && video.width() > 0)
        assertEquals(video, box(page.findViewById(R.id.mobileVideoStageFl_VideoFrag)))

        // A channel picked in the list plays in the same window, and the list stays beside it.
        val first = playing(activity)
        // Index 1 is picked and checked against the current channel, so the switch is observable
        // in both the current channel and the stream.
        val picked = ChannelsManager.shared().currentChannels[1]
        assertNotEquals(picked.id, ChannelsManager.shared().currentChannel!!.id)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Both must change: the current channel becomes the picked one and a ready stream differs
        // from the first one.
        assertTrue(Program.waitFor {
            ChannelsManager.shared().currentChannel?.id == picked.id && playing(activity).let { it != null && it != first }
        })
        // The same fragment instance still fills the host, so a switch reuses the window rather
        // than building a new one.
        assertSame(window, activity.supportFragmentManager.findFragmentById(R.id.tabletPlayerHostFl_MainAct))
        val panel = activity.findViewById<View>(R.id.fragmentContainerRl)
        assertEquals(View.VISIBLE, panel.visibility)
        // The row's Channels column hides the list and shows it again.
        channels.performClick()
        assertEquals(View.INVISIBLE, panel.visibility)
        channels.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
    }

    /**
     * Builds the activity by hand rather than through liveTab, so its saved state can be captured
     * and handed to a second instance.
     */
    @Test
    fun aRecreatedActivityLaysTheRestoredLiveWindowOutBesideTheList() {
        Program.signedIn("DEMO0001")
        SetupWizard.markDone()
        Program.fresh()
        Provider.start()
        // setup runs create, start, resume and visible, then the test waits until the host's
        // fragment has a view worth saving.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(Program.waitFor {
            first.get().supportFragmentManager.findFragmentById(R.id.tabletPlayerHostFl_MainAct)?.view != null
        })
        val saved = Bundle()
        // State is saved before teardown, as the system does before it destroys an activity it
        // will recreate.
        first.saveInstanceState(saved).pause().stop().destroy()
        // Only create runs here, so the host's visibility can be read before the restored page is
        // attached.
        val again = Robolectric.buildActivity(MainActivity::class.java).create(saved)
        val activity = again.get()
        // Checked before the page is built: a window left unlaid gets no width, and its action row waits for one forever.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tabletPlayerHostFl_MainAct).visibility)
        // The remaining lifecycle calls follow the order the system uses when it restores an
        // activity.
        again.start().restoreInstanceState(saved).postCreate(saved).resume().visible()
        // A lambda re-reads the host on each poll, since the restored fragment may be replaced
        // before the layout settles.
        val window = { activity.supportFragmentManager.findFragmentById(R.id.tabletPlayerHostFl_MainAct) as? VideoFragment }
        val list = activity.findViewById<View>(R.id.fragmentContainerRl)
        // Layout, placement beside the list and a ready player are checked in one condition,
        // because they settle at different times.
        assertTrue(Program.waitFor {
            val video = box(activity.playerView)
            activity.isTabletLiveWindow(window()) && video.width() > 0 && box(list).right <= video.left &&
                video == box(window()!!.requireView().findViewById(R.id.mobileVideoStageFl_VideoFrag)) &&
                (activity.playerView.getChildAt(0) as? PlayerView)?.player?.playbackState == Player.STATE_READY
        })
    }

    /**
     * Opening a screen from the live tab widens the screen container to the full frame and removes
     * the window fragment.
     */
    @Test
    fun aScreenOpenedFromTheLiveListTakesTheWholeFrameInPlaceOfTheWindow() {
        val activity = PhoneProgram.liveTab()
        assertTrue(Program.waitFor { activity.supportFragmentManager.findFragmentById(R.id.tabletPlayerHostFl_MainAct) != null })
        // Settings lay out their own two panels over the 1280 dp frame (TabletSettingsLayout).
        PhoneProgram.open(activity, MobileSettingsFragment())
        val frame = activity.findViewById<View>(R.id.mainCl_MainAct)
        val screen = activity.findViewById<View>(R.id.fragmentContainerRl)
        assertTrue(Program.waitFor { screen.width == frame.width })
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.tabletPlayerHostFl_MainAct))
    }

    @Test
    fun backFromSuchAScreenToTheLiveListOpensTheWindowBesideItAgain() {
        val activity = PhoneProgram.liveTab()
        assertTrue(Program.waitFor { activity.supportFragmentManager.findFragmentById(R.id.tabletPlayerHostFl_MainAct) != null })
        PhoneProgram.open(activity, MobileSettingsFragment())
        assertTrue(Program.waitFor { activity.supportFragmentManager.findFragmentById(R.id.tabletPlayerHostFl_MainAct) == null })
        // Back pops the entry that open added, returning the live list to the container.
        activity.onBackPressed()
        val list = activity.findViewById<View>(R.id.fragmentContainerRl)
        assertTrue(Program.waitFor {
            val window = activity.supportFragmentManager.findFragmentById(R.id.tabletPlayerHostFl_MainAct) as? VideoFragment
            // All four conditions must hold in the same poll: the live list is back, the window is
            // a tablet live window, a stream is ready, and the list lies left of the player.
            PhoneProgram.live(activity) != null && activity.isTabletLiveWindow(window) && playing(activity) != null &&
                box(list).right <= box(activity.playerView).left
        })
    }

    /**
     * The window's Guide and Categories buttons act on the live fragment beside it; the stream
     * must stay the same string throughout, so neither button restarts playback.
     */
    @Test
    fun theWindowsGuideAndCategoriesOpenInTheListBesideWhileTheWindowPlaysOn() {
        val activity = PhoneProgram.liveTab()
        val window = activity.supportFragmentManager.findFragmentById(R.id.tabletPlayerHostFl_MainAct) as VideoFragment
        assertTrue(Program.waitFor { window.view != null && playing(activity) != null })
        val live = PhoneProgram.live(activity)!!
        val stream = playing(activity)
        window.requireView().findViewById<View>(R.id.mobileGuideBtnLl_VideoFrag).performClick()
        val title = live.requireView().findViewById<TextView>(R.id.programsChannelTv_MobileLiveFrag)
        assertTrue(Program.waitFor { Layer.PROGRAMS in live.openLayers && playing(activity) == stream })
        // The programmes header names the current channel, so the guide opens for what the window
        // plays.
        assertEquals(ChannelsManager.shared().currentChannel!!.title, title.text.toString())
        window.requireView().findViewById<View>(R.id.mobileCategoriesBtnLl_VideoFrag).performClick()
        assertTrue(Program.waitFor { Layer.CATEGORIES in live.openLayers && playing(activity) == stream })
        // The live fragment is the same instance, so the layers opened inside the existing list.
        assertSame(live, PhoneProgram.live(activity))
    }

    /**
     * Tapping a programme that has already ended switches the window to an archive stream for that
     * programme's start.
     */
    @Test
    fun anEndedProgrammeTappedInTheListPlaysFromTheArchiveInTheWindow() {
        val activity = PhoneProgram.liveTab()
        assertTrue(Program.waitFor { playing(activity) != null })
        val channel = ChannelsManager.shared().currentChannel!!
        EPGDatabaseManager.shared(null).updateEPG()
        // updateEPG loads the guide; the test waits until the channel has programmes before
        // opening them.
        assertTrue(Program.waitFor { ChannelsManager.shared().getTVPrograms(channel, -1).isNotEmpty() })
        PhoneProgram.live(activity)!!.openPrograms(channel)
        val rows = PhoneProgram.live(activity)!!.requireView().findViewById<ViewGroup>(R.id.programsLl_MobileLiveFrag)
        assertTrue(Program.waitFor { rows.childCount > 0 })
        val programs = ChannelsManager.shared().getTVPrograms(channel, -1)
        // indexOfLast picks the latest programme whose stop is before now. The row at that index
        // is clicked, so rows are taken to follow the order of getTVPrograms.
        val ended = programs.indexOfLast { it.stop < AnyPlayer2Time.nowMs() }
        rows.getChildAt(ended).performClick()
        // start is in milliseconds and the stream is matched on seconds; a start of 90_000 expects
        // "archive-90" in the URI.
        assertTrue(Program.waitFor { playing(activity)?.contains("archive-" + programs[ended].start / 1000) == true })
    }
}
