package com.velmevik.ui.mobile

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.setup.SetupWizard
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.Program
import com.velmevik.ui.mobile.live.MobileLiveFragment
import org.junit.Assert.assertTrue

/** The program started on a phone up to its live tab with the stand-in's channels, set up and signed in. */
object PhoneProgram {
    fun liveTab(): MainActivity {
        Program.signedIn("DEMO0001")
        SetupWizard.markDone()
        val activity = Program.start()
        assertTrue(Program.waitFor {
            (live(activity)?.view?.findViewById<RecyclerView>(R.id.channelsRv_MobileLiveFrag)?.adapter?.itemCount ?: 0) > 0
        })
        return activity
    }

    fun live(activity: MainActivity): MobileLiveFragment? = Program.screen(activity) as? MobileLiveFragment

    /** Opens a screen the way the program's own screens do, on top of the live tab. */
    fun open(activity: MainActivity, fragment: Fragment) {
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainerRl, fragment, fragment.javaClass.simpleName)
            .addToBackStack(fragment.javaClass.simpleName)
            .commit()
        assertTrue(Program.waitFor { Program.screen(activity) === fragment && fragment.view != null })
    }
}
