package com.velmevik.main.access

import com.velmevik.main.Utils

/** What the logs say about a password: only whether one is set, never its value. */
object PasswordLogStatus {
    @JvmStatic
    fun of(password: String?): String = if (Utils.isEmpty(password)) "empty" else "set"
}
