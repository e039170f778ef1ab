/*
 * Posts each action to the main looper's queue, creating a new Handler per call.
 */
package com.velmevik.main.library.content

import android.os.Handler
import android.os.Looper

internal object MainThreadPoster : (Runnable) -> Unit {
    override fun invoke(action: Runnable) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
