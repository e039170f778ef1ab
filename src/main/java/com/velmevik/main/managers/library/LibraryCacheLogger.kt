/*
 * A singleton function object that passes each message to L.log with fixed extra arguments.
 */
package com.velmevik.main.managers.library

import com.velmevik.main.L

/**
 * Implementing (String) -> Unit lets this object be passed wherever a String consumer is expected.
 */
object LibraryCacheLogger : (String) -> Unit {
    override fun invoke(message: String) {
        L.log("LibraryCache", message, "Library", 4)
    }
}
