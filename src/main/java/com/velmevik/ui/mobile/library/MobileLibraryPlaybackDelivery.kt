package com.velmevik.ui.mobile.library

import android.os.Handler
import android.os.Looper

/**
 * Доставляет действие старта плеера на главный поток. Каждый [begin] увеличивает ticket; ответ
 * более старого ticket или ответ после [cancel] отбрасывается, так что устаревший успех не меняет экран.
 */
class MobileLibraryPlaybackDelivery {
    private val handler = Handler(Looper.getMainLooper())
    private var generation = 0L

    fun begin(): (() -> Unit) -> Unit {
        val ticket = ++generation
        return { action ->
            handler.post {
                // Running the action advances generation, so each function returned by begin runs
                // at most one action. A newer begin or a cancel also drops everything posted
                // earlier.
                if (ticket == generation) {
                    generation += 1
                    action()
                }
            }
        }
    }

    fun cancel() {
        generation += 1
    }
}
