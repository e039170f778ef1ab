package com.velmevik.main.access

import com.velmevik.main.Project
import com.velmevik.main.lifecycle.AppVisibility

/** Age-restricted library rows: locked until the library code was accepted. */
object LibraryLock {
    private const val NO_AGE_LIMIT = "age_limit_disable"

    /** Restricted while the code is still needed and an age limit is set. */
    @JvmStatic
    fun restricted(needsCode: Boolean?, ageLimit: String?): Boolean =
        needsCode == true && !ageLimit.isNullOrEmpty() && ageLimit != NO_AGE_LIMIT

    /**
     * Leaving the app (background or close) locks the library again; a stop while another
     * activity is visible leaves the accepted code in force.
     */
    @JvmStatic
    fun armsLock(exit: AppVisibility.Exit): Boolean {
        if (exit == AppVisibility.Exit.VISIBLE) return false
        Project.getProject().dbManager.clearPasswordMainTime()
        return true
    }
}
