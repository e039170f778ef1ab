package com.velmevik.main.login

import com.velmevik.main.channellists.ChannelListsRepository
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.setup.SetupWizard

/**
 * Stores an accepted OTT ID, starts the setup wizard and marks the first launch as done.
 */
internal object OttIdAcceptance {
    @JvmStatic
    fun accept(ottId: String, restoreRequested: Boolean) {
        // The wizard starts before any preference is written; the first-launch mark and the
        // settings flag are written last.
        SetupWizard.begin(restoreRequested)
        Utils.putBooleanPref("synchronization_flag", false)
        Utils.putStringPref("ott_id", ottId)
        ChannelListsRepository.activate(ottId)
        Project.getProject().getLogManager().createSysLog("OttId")
        Utils.setFirstLaunchDone(ottId)
        Utils.putBooleanPref("user_settings_first_start_flag", true)
    }
}
