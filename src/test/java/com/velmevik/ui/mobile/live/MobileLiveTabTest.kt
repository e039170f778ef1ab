/*
 * These tests cover the phone live tab in two ways. Some drive the real tab through PhoneProgram
 * and check that gestures, Back, programmes, the player, the editor and PIN sheets change its open
 * layers and screens. Others call MobileLiveBackPolicy, MobileLiveGesturePolicy, MobileLiveHandoff
 * and MobileLiveEntryPolicy with plain values to fix their rules. swipe, tap and find act on views
 * by position or by text, without view ids.
 */
package com.velmevik.ui.mobile.live

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.managers.EPGDatabaseManager
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.Program
import com.velmevik.ui.activities.main.playlist.VideoFragment
import com.velmevik.ui.activities.main.settings.AccessSettings
import com.velmevik.ui.mobile.PhoneProgram
import com.velmevik.ui.mobile.live.MobileLiveBackPolicy.Layer
import com.velmevik.ui.mobile.playlist.MobileEditorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 1: the phone live tab from the program's start, and the rules its layers and gestures follow. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MobileLiveTabTest {

    /**
     * liveTab fails through the !! unless the current screen is a MobileLiveFragment.
     */
    private fun liveTab(): Pair<MainActivity, MobileLiveFragment> {
        val activity = PhoneProgram.liveTab()
        return activity to PhoneProgram.live(activity)!!
    }

    /**
     * Sends only a down and an up event, 80 ms apart and sharing one down time, so the gesture
     * code sees only the two end points. Callers pass pixels made from dp times density.
     */
    private fun swipe(root: View, fromX: Float, toX: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, y, 0))
    }

    @Test
    fun channelsCategoriesProgrammesAndThePlayerFromTheStart() {
        val (activity, live) = liveTab()
        val root = live.requireView()
        val density = root.resources.displayMetrics.density
        val list = root.findViewById<RecyclerView>(R.id.channelsRv_MobileLiveFrag)
        assertEquals(ChannelsManager.shared().currentChannels.size, list.adapter!!.itemCount)

        // A swipe to the right away from the edge opens the categories; Back closes them.
        swipe(root, 200 * density, 300 * density, 400 * density)
        assertEquals(setOf(Layer.CATEGORIES), live.openLayers)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.categoriesV_MobileLiveFrag).visibility)
        // consumeSystemBack returns true when it closed a layer, and afterwards no layer is open.
        assertTrue(live.consumeSystemBack())
        assertTrue(live.openLayers.isEmpty())

        // The programmes of a channel open with its days; the programme sheet sits above them.
        val channel = ChannelsManager.shared().currentChannels.first()
        EPGDatabaseManager.shared(null).updateEPG()
        assertTrue(Program.waitFor { ChannelsManager.shared().getTVPrograms(channel, -1).isNotEmpty() })
        live.openPrograms(channel)
        assertTrue(Program.waitFor { root.findViewById<android.view.ViewGroup>(R.id.programsLl_MobileLiveFrag).childCount > 0 })
        // The info button on the first programme row opens the details sheet, which topLayer ranks
        // above the programmes. Two Back presses therefore close details, then programmes.
        root.findViewById<android.view.ViewGroup>(R.id.programsLl_MobileLiveFrag).getChildAt(0)
            .findViewById<View>(R.id.programInfoIb_MobileLiveGuideRow).performClick()
        assertEquals(Layer.PROGRAM_DETAILS, MobileLiveBackPolicy.topLayer(live.openLayers))
        live.consumeSystemBack()
        live.consumeSystemBack()
        assertTrue(live.openLayers.isEmpty())

        // A tap on a channel opens the player over the live tab.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(Program.waitFor { Program.screen(activity) is VideoFragment })
        assertEquals(channel.id, ChannelsManager.shared().currentChannel!!.id)

        // The player's search key sends the viewer back to the tab with the search open.
        MobileLiveHandoff.requestLayer(MobileLiveHandoff.Layer.SEARCH)
        MobileLiveEntryPolicy.leaveToRoot(activity.supportFragmentManager) {}
        assertTrue(Program.waitFor { (Program.screen(activity) as? MobileLiveFragment)?.openLayers?.contains(Layer.SEARCH) == true })
        assertNull(MobileLiveHandoff.consumeLayer())
    }

    @Test
    fun editModeInTheCategoriesOpensThePhoneEditor() {
        val (activity, live) = liveTab()
        val root = live.requireView()
        val density = root.resources.displayMetrics.density
        swipe(root, 200 * density, 300 * density, 400 * density)
        val categories = root.findViewById<RecyclerView>(R.id.categoriesRv_MobileLiveFrag)
        // The last category row must be the editor entry whose title comes from groupTitle;
        // clicking it opens MobileEditorFragment.
        val last = categories.adapter!!.itemCount - 1
        categories.scrollToPosition(last)
        assertTrue(Program.waitFor { categories.findViewHolderForAdapterPosition(last) != null })
        val row = categories.findViewHolderForAdapterPosition(last)!!.itemView
        assertEquals(ChannelsManager.groupTitle("constructor_not_group"),
            row.findViewById<TextView>(R.id.titleTv_MobileGroupRow).text.toString())
        row.performClick()
        assertTrue(Program.waitFor { Program.screen(activity) is MobileEditorFragment })

        // A long press on a channel row opens its actions; a tap on Hide hides the channel.
        val channels = Program.screen(activity)!!.requireView().findViewById<RecyclerView>(R.id.channelsRv_ConstructorFrag)
        assertTrue(Program.waitFor { channels.findViewHolderForAdapterPosition(0) != null })
        channels.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.rowLl_ConstructorChannelsItem).performLongClick()
        // The action is chosen by its label equal to the Hide string; first throws if no such
        // action row exists.
        val actions = activity.findViewById<ViewGroup>(R.id.actionsRowsLl_ConstructorFrag)
        (0 until actions.childCount).map { actions.getChildAt(it) }.first {
            it.findViewById<TextView>(R.id.labelTv_ConstructorActionItem)?.text?.toString() == activity.getString(R.string.anyplayer2_ed_action_hide)
        }.performClick()
        // The holder is looked up again on each poll, since the row may be rebound once the
        // channel is hidden.
        assertTrue(Program.waitFor {
            channels.findViewHolderForAdapterPosition(0)!!.itemView
                .findViewById<View>(R.id.hiddenStateIv_ConstructorChannelsItem).visibility == View.VISIBLE
        })
    }

    @Test
    fun backClosesTheTopLayerFirstAndOnlyAnEmptyTabCollapsesTheApp() {
        // With search, programmes and a dialog open, the dialog is on top. Any open layer makes
        // Back close a layer, and only an empty set collapses the app.
        val open = setOf(Layer.SEARCH, Layer.PROGRAMS, Layer.DIALOG)
        assertEquals(Layer.DIALOG, MobileLiveBackPolicy.topLayer(open))
        assertEquals(MobileLiveBackPolicy.Action.CLOSE_LAYER, MobileLiveBackPolicy.action(open))
        assertEquals(MobileLiveBackPolicy.Action.COLLAPSE_APP, MobileLiveBackPolicy.action(emptySet()))
    }

    @Test
    fun swipesNeedFortyDpAcrossAndTheEdgeOpensTheSections() {
        // These cases fix the boundaries. A second argument of 39 gives NONE and 40 acts. A third
        // argument of 60 against 50 gives NONE, but 40 against 40 still acts. A first argument of
        // 20 opens sections and 21 opens categories. A second argument of -40 opens programmes.
        assertEquals(MobileLiveGesturePolicy.Action.NONE, MobileLiveGesturePolicy.resolve(100f, 39f, 0f))
        assertEquals(MobileLiveGesturePolicy.Action.NONE, MobileLiveGesturePolicy.resolve(100f, 50f, 60f))
        assertEquals(MobileLiveGesturePolicy.Action.OPEN_SECTIONS, MobileLiveGesturePolicy.resolve(20f, 40f, 0f))
        assertEquals(MobileLiveGesturePolicy.Action.OPEN_CATEGORIES, MobileLiveGesturePolicy.resolve(21f, 40f, 40f))
        assertEquals(MobileLiveGesturePolicy.Action.OPEN_PROGRAMS, MobileLiveGesturePolicy.resolve(300f, -40f, 0f))
    }

    @Test
    fun theHandoffHandsEachRequestOutOnce() {
        // A second request replaces the first; consumeLayer hands out CATEGORIES once, then null.
        MobileLiveHandoff.requestLayer(MobileLiveHandoff.Layer.PROGRAMS)
        MobileLiveHandoff.requestLayer(MobileLiveHandoff.Layer.CATEGORIES)
        assertEquals(MobileLiveHandoff.Layer.CATEGORIES, MobileLiveHandoff.consumeLayer())
        assertNull(MobileLiveHandoff.consumeLayer())
        assertFalse(MobileLiveEntryPolicy.startsInPlayer(true))
        assertEquals("MobileLiveFragment", MobileLiveEntryPolicy.rootTag(true))
    }

    @Test
    fun aLockedChannelTappedInTheListAsksThePinSheetOverThePlayerAndPlaysOnlyAfterThePin() {
        Program.allChannels()
        val (activity, live) = liveTab()
        val locked = ChannelsManager.shared().currentChannels[1]
        // The PIN is created for channel index 1 and the session is cleared, so tapping that
        // channel must ask for the PIN.
        AccessSettings.createMainPin("2580", locked.id, locked.title)
        AccessSettings.clearSessionVerified()
        live.requireView().findViewById<RecyclerView>(R.id.channelsRv_MobileLiveFrag)
            .findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(Program.waitFor { Program.screen(activity) is VideoFragment })
        val pin = Program.screen(activity)!!.requireView().findViewById<View>(R.id.mobilePinFl_VideoFrag)
        val exo = { (activity.playerView.getChildAt(0) as? PlayerView)?.player }
        // Compares the stream's end with the channel URL after its first '}'; for a URL a}b the
        // check is endsWith("b"), and the whole URL is used when no '}' is present.
        val lockedStream = { exo()?.currentMediaItem?.localConfiguration?.uri.toString().endsWith(locked.url.substringAfter('}')) }
        // While the PIN sheet shows, the player is ready on some other stream, not the locked one.
        assertTrue(Program.waitFor { pin.visibility == View.VISIBLE && exo()?.playbackState == Player.STATE_READY })
        assertFalse(lockedStream())
        val keys = pin.findViewById<ViewGroup>(R.id.pinKeysGl_MobileLibraryFrag)
        // Each digit of the PIN clicks the key whose label matches it; first throws if a key is
        // missing.
        for (digit in "2580") (0 until keys.childCount).map { keys.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.pinKeyTv_MobileLibraryFrag)?.text?.toString() == digit.toString() }
            .performClick()
        assertTrue(Program.waitFor {
            ChannelsManager.shared().currentChannel!!.id == locked.id && lockedStream() && exo()?.playbackState == Player.STATE_READY
        })
    }

    /** Job: a channel locked from its card (the only one of its group) asks the PIN sheet once the session ends. */
    @Test
    fun aChannelLockedFromItsCardAsksThePinSheetWhenTappedAfterTheSession() {
        // The group is set before the tab opens, so the list holds only that group; single fails
        // unless it has exactly one channel.
        Project.getProject().dbManager.setSettingsValue("current_group", "Sport")
        val (activity, live) = liveTab()
        val channel = ChannelsManager.shared().currentChannels.single()
        // The long tap opens the channel's card, and the create-password entry in it opens the
        // code dialog under tag MobileCreateMainCode.
        live.onChannelLongTap(channel)
        tap(live.requireView(), IPTVApplication.getStringUI(R.string.create_password))
        assertTrue(Program.waitFor { Program.showing(activity, "MobileCreateMainCode") })
        val create = activity.supportFragmentManager.findFragmentByTag("MobileCreateMainCode") as DialogFragment
        // Four digits, then Create, are tapped inside the dialog's own window, whose views lie
        // outside the activity's tree.
        for (text in listOf("1", "2", "3", "4", IPTVApplication.getStringUI(R.string.create))) tap(create.dialog!!.window!!.decorView, text)
        assertTrue(Program.waitFor { !Program.showing(activity, "MobileCreateMainCode") })
        AccessSettings.clearSessionVerified() // as leaving the program does
        live.requireView().findViewById<RecyclerView>(R.id.channelsRv_MobileLiveFrag)
            .findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping the channel after the session is cleared must show the PIN sheet on the video
        // screen.
        assertTrue(Program.waitFor {
            Program.screen(activity)?.view?.findViewById<View>(R.id.mobilePinFl_VideoFrag)?.visibility == View.VISIBLE
        })
    }

    /**
     * Finds the first view with the exact text, then climbs to the nearest clickable ancestor and
     * clicks it. The !! fails if the text is absent or no clickable view holds it.
     */
    private fun tap(root: View, text: String) {
        var view: View? = find(root, text)
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
    }

    /**
     * Depth-first search in child order. It returns the first TextView whose text equals the given
     * text, or null.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
