/*
 * Runs the phone interface on a 411x891 dp configuration and checks a reminder dialog, a channel's
 * long-tap card and the update-offer rules. The first two tests start on the live tab through
 * PhoneProgram, act on real views and use Program.waitFor to poll until the app reaches the
 * expected state. The third calls MobileUpdateOfferPolicy directly without any UI. Channel data is
 * read and changed through the ChannelsManager.shared() instance.
 */
package com.velmevik.ui.mobile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.reminders.Reminder
import com.velmevik.main.reminders.ReminderBus
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.activities.main.Program
import com.velmevik.ui.mobile.live.MobileLiveFragment
import com.velmevik.ui.mobile.live.MobileReminderDlgFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 6: the phone's reminder dialog and message cards, from the program's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MobileDialogsTest {

    /**
     * Flattens a view tree depth-first, parent before children, so a search can reach any
     * descendant.
     */
    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    @Test
    fun aReminderForAnotherChannelAsksAndSwitchesOnSwitchNow() {
        val activity = PhoneProgram.liveTab()
        // Picks the first channel that is not the current one, so the reminder points at a channel
        // other than the one playing.
        val other = ChannelsManager.shared().channels.first { it.id != ChannelsManager.shared().currentChannel?.id }
        val now = AnyPlayer2Time.nowMs()
        // The reminder starts now and ends 1,800,000 ms (30 minutes) later, so it is due at once.
        ReminderBus.deliver(Reminder(other.id, other.title, "Highlights", now, now + 1_800_000L))
        assertTrue(Program.waitFor { Program.showing(activity, MobileReminderDlgFragment.N) })
        val dialog = activity.supportFragmentManager.findFragmentByTag(MobileReminderDlgFragment.N) as DialogFragment
        val switchNow = IPTVApplication.getStringUI(R.string.anyplayer2_reminder_switch_now)
        // The button is found by its localized text rather than by id, using the same string
        // lookup the app uses.
        views(dialog.requireView()).first { it is TextView && it.text.toString() == switchNow }.performClick()
        // The switch is asynchronous, so the test polls until the current channel changes, then
        // checks the dialog has closed.
        assertTrue(Program.waitFor { ChannelsManager.shared().currentChannel?.id == other.id })
        assertFalse(Program.showing(activity, MobileReminderDlgFragment.N))
    }

    @Test
    fun aLongTapOnAChannelShowsItsCardAndTheFavouriteActionFlipsIt() {
        val activity = PhoneProgram.liveTab()
        val live = Program.screen(activity) as MobileLiveFragment
        val channel = ChannelsManager.shared().currentChannels.first()
        // The flag is read before the action so the test can expect its inverse whatever the
        // starting state.
        val wasFavourite = channel.isFavorite
        live.requireView().findViewById<RecyclerView>(R.id.channelsRv_MobileLiveFrag)
            .findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        val card = live.requireView().findViewById<MobileDialogCard>(R.id.dialogV_MobileLiveFrag)
        assertTrue(card.isOpen)
        val actions = card.findViewById<ViewGroup>(R.id.actionsLl_MobileDialog)
        // The test takes the first action in the card to be the favourite toggle, and reloads the
        // channel by id to read the new flag.
        actions.getChildAt(0).performClick()
        assertEquals(!wasFavourite, ChannelsManager.shared().getChannelById(channel.id)!!.isFavorite)
        // Back closes the card before anything else.
        assertTrue(live.consumeSystemBack())
        assertFalse(card.isOpen)
    }

    @Test
    fun onAPhoneOnlyTheOfferHasTheCheckboxAndACheckedLaterSilences() {
        // Of these two calls only the one with true as first argument shows the checkbox; for
        // later, the same arguments except a true or false second one give SILENCE or DISMISS.
        assertTrue(MobileUpdateOfferPolicy.showsCheckbox(true, true))
        assertFalse(MobileUpdateOfferPolicy.showsCheckbox(false, true))
        assertEquals(MobileUpdateOfferPolicy.Later.SILENCE, MobileUpdateOfferPolicy.later(true, true, true, false))
        assertEquals(MobileUpdateOfferPolicy.Later.DISMISS, MobileUpdateOfferPolicy.later(true, false, true, false))
    }
}
