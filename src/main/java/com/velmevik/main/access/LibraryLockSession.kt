package com.velmevik.main.access

import com.velmevik.main.Utils

/** The library PIN dialog's answer: an empty result means the code was refused or cancelled. */
object LibraryLockSession {
    @JvmStatic
    fun accepted(password: String?): Boolean = !Utils.isEmpty(password)
}
