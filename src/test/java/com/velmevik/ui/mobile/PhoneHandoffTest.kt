/*
 * Checks that screens opened from MainActivity and the onboarding appear in their phone versions
 * on a 411x891 dp configuration. Each test starts the program, acts through real clicks or
 * MainActivity calls, and polls with Program.waitFor until the current screen or player reaches
 * the expected state. Rows and keys are found by their label text, so the tests follow the
 * localized strings the app shows. One test also reads the media3 player inside the activity's
 * player view to check that playback really moved to a locked channel.
 */
package com.velmevik.ui.mobile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.Program
import com.velmevik.ui.activities.main.home.OttIdFragment
import com.velmevik.ui.activities.main.home.PlaylistLinkFragment
import com.velmevik.ui.activities.main.playlist.VideoFragment
import com.velmevik.ui.activities.main.settings.AccessSettings
import com.velmevik.ui.mobile.niceplayer.auxiliary.MobileNicePlayerAuxiliaryFragment
import com.velmevik.ui.mobile.playlist.MobileChannelListsFragment
import com.velmevik.ui.mobile.settings.MobileSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Screens that MainActivity and the onboarding hand to the phone interface instead of the TV one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PhoneHandoffTest {

    /**
     * Direct children only, in layout order; deeper descendants are not searched.
     */
    private fun children(group: ViewGroup): List<View> = (0 until group.childCount).map { group.getChildAt(it) }

    /**
     * Looks up a view in the current screen's fragment; !! fails the test if no screen is showing.
     */
    private fun view(activity: MainActivity, id: Int): View = Program.screen(activity)!!.requireView().findViewById(id)

    /**
     * Clicks the first child whose label view has the given text; the safe calls skip children
     * that lack that label view instead of throwing.
     */
    private fun click(rows: ViewGroup, labelId: Int, text: String) = children(rows)
        .first { it.findViewById<TextView>(labelId)?.text?.toString() == text }
        .performClick()

    /**
     * Same as click, with the text taken from a string resource through the app's UI string
     * lookup.
     */
    private fun clickLabelled(rows: ViewGroup, labelId: Int, res: Int) = click(rows, labelId, IPTVApplication.getStringUI(res))

    @Test
    fun aLockedChannelOnThePhoneAsksThePhonePinSheetAndTheRightPinPlaysIt() {
        Program.allChannels()
        val activity = PhoneProgram.liveTab()
        (view(activity, R.id.channelsRv_MobileLiveFrag) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The player lives in the first child of the activity's player view; the lambda reads it
        // fresh on each poll because it may not exist yet.
        val exo = { (activity.playerView.getChildAt(0) as? PlayerView)?.player }
        assertTrue(Program.waitFor {
            Program.screen(activity) is VideoFragment && exo()?.playbackState == Player.STATE_READY
        })
        // The playing item is saved so the later switch can be told apart from the first stream.
        val first = exo()!!.currentMediaItem
        val locked = ChannelsManager.shared().currentChannels.first { it.id != ChannelsManager.shared().currentChannel.id }
        // A main PIN of 2580 is created and set on the chosen channel, and the session's verified
        // state is cleared so the next switch must ask for it.
        AccessSettings.createMainPin("2580", locked.id, locked.title)
        ChannelsManager.shared().setPasswordChannelAll(locked.id, "2580")
        AccessSettings.clearSessionVerified()

        // Switching through the reminder path must bring up the phone PIN sheet inside the video
        // screen, not the password dialog fragment.
        activity.switchToReminderChannel(locked)
        val pin = view(activity, R.id.mobilePinFl_VideoFrag)
        assertTrue(Program.waitFor { pin.visibility == View.VISIBLE })
        assertFalse(Program.showing(activity, "PasswordDlgFragment"))
        val keys = pin.findViewById<ViewGroup>(R.id.pinKeysGl_MobileLibraryFrag)
        // The right four digits hide the sheet at once; playback of the locked channel settles
        // asynchronously, hence the poll for a new media item in the ready state.
        for (digit in "2580") click(keys, R.id.pinKeyTv_MobileLibraryFrag, digit.toString())
        assertEquals(View.GONE, pin.visibility)
        assertTrue(Program.waitFor {
            ChannelsManager.shared().currentChannel.id == locked.id && exo()?.currentMediaItem != first
                && exo()?.playbackState == Player.STATE_READY
        })
    }

    @Test
    fun channelListsFromPhoneSettingsOpenThePhoneListsScreen() {
        val activity = PhoneProgram.liveTab()
        // openSettingsDrawer returns true when it opens the drawer, and the settings screen
        // appears only after a wait.
        assertTrue(activity.openSettingsDrawer())
        assertTrue(Program.waitFor { Program.screen(activity) is MobileSettingsFragment })
        activity.openChannelListsFullScreen()
        assertTrue(Program.waitFor { Program.screen(activity) is MobileChannelListsFragment })
        // Opened from settings, not from the wizard: the Create button shows and no step is counted.
        assertEquals(View.VISIBLE, view(activity, R.id.createTv_MobileChannelListsFrag).visibility)
        assertEquals("", (view(activity, R.id.stepTv_MobileChannelListsFrag) as TextView).text.toString())
    }

    @Test
    fun theLanguageRowOfPhoneSettingsShowsTheAuxiliaryLanguageScreen() {
        val activity = PhoneProgram.liveTab()
        assertTrue(activity.openSettingsDrawer())
        assertTrue(Program.waitFor { Program.screen(activity) is MobileSettingsFragment })
        val rows = view(activity, R.id.rowsLl_MobileSettingsFrag) as ViewGroup
        // The app group section row is clicked first, then the language row inside the same rows
        // container.
        clickLabelled(rows, R.id.labelTv_MobileSettingsSection, R.string.anyplayer2_group_app)
        clickLabelled(rows, R.id.labelTv_MobileSettingsRow, R.string.anyplayer2_settings_language)
        assertTrue(Program.waitFor { Program.screen(activity) is MobileNicePlayerAuxiliaryFragment })
        // The auxiliary screen opens on its language panel.
        assertEquals(View.VISIBLE, view(activity, R.id.languageLl_NicePlayerAux).visibility)
    }

    @Test
    fun theTimeButtonOfTheOnboardingLinkStepShowsTheAuxiliaryTimeScreen() {
        // firstRun before start makes the launch open the onboarding, whose first screen here is
        // OttIdFragment.
        Program.firstRun()
        val activity = Program.start()
        assertTrue(Program.waitFor { Program.screen(activity) is OttIdFragment })
        // The note row leads to the playlist choice, whose options appear only after a wait; the
        // first option opens the link step.
        view(activity, R.id.noteLl_OttIdFrag).performClick()
        assertTrue(Program.waitFor { Program.screen(activity)?.view?.findViewById<View>(R.id.optionsLl_PlaylistChoiceFrag) != null })
        (view(activity, R.id.optionsLl_PlaylistChoiceFrag) as ViewGroup).getChildAt(0).performClick()
        assertTrue(Program.waitFor { Program.screen(activity) is PlaylistLinkFragment })
        // The time button opens the auxiliary screen on its time panel, and its secondary button
        // returns to the link step.
        view(activity, R.id.playlistLinkTimeBtn).performClick()
        assertTrue(Program.waitFor { Program.screen(activity) is MobileNicePlayerAuxiliaryFragment })
        assertEquals(View.VISIBLE, view(activity, R.id.timeLl_NicePlayerAux).visibility)
        view(activity, R.id.secondaryBtnTv_NicePlayerAux).performClick()
        assertTrue(Program.waitFor { Program.screen(activity) is PlaylistLinkFragment })
    }
}
