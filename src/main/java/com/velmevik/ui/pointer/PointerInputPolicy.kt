package com.velmevik.ui.pointer

import kotlin.math.abs

/**
 * Чистые правила обработки ввода указателя.
 */
object PointerInputPolicy {
    /**
     * These values equal the MotionEvent action constants, so actionMasked can be passed in
     * directly.
     */
    const val ACTION_DOWN: Int = 0

    const val ACTION_UP: Int = 1

    const val ACTION_MOVE: Int = 2

    const val ACTION_CANCEL: Int = 3

    /** Сдвиг больше этого порога считается движением. */
    const val HOVER_JITTER_THRESHOLD_PX: Float = 0f

    enum class SecondaryResult {
        IGNORE,
        CAPTURE,
        BACK,
    }

    /**
     * Отслеживает правое нажатие: `DOWN` с нажатой вторичной кнопкой захватывает
     * жест, `UP` отдаёт BACK, `CANCEL` завершает жест без BACK.
     */
    class SecondaryClick {
        private var down: Boolean = false

        fun event(action: Int, secondaryPressed: Boolean): SecondaryResult = when (action) {
            ACTION_DOWN -> {
                if (!secondaryPressed) {
                    SecondaryResult.IGNORE
                } else {
                    down = true
                    SecondaryResult.CAPTURE
                }
            }

            ACTION_MOVE -> if (down) SecondaryResult.CAPTURE else SecondaryResult.IGNORE
            // UP or CANCEL without a captured DOWN gives IGNORE.
            ACTION_UP -> finish(sendBack = true)
            // CANCEL still returns CAPTURE, so the end of the gesture is consumed without BACK.
            ACTION_CANCEL -> finish(sendBack = false)
            else -> SecondaryResult.IGNORE
        }

        private fun finish(sendBack: Boolean): SecondaryResult {
            if (!down) return SecondaryResult.IGNORE
            down = false
            return if (sendBack) SecondaryResult.BACK else SecondaryResult.CAPTURE
        }
    }

    /** Ограничивает цель прокрутки диапазоном от 0 до `maximum`. */
    @JvmStatic
    fun boundedScrollTarget(current: Int, delta: Int, maximum: Int): Int =
        (current.toLong() + delta).coerceIn(0L, maximum.coerceAtLeast(0).toLong()).toInt()

    /**
     * Отличает реальное перемещение от повторных кадров без изменения координат.
     * Событие с тем же временем возвращает прежний результат.
     */
    class Hover {
        private var lastEventTime: Long = -1L
        private var lastX: Float = Float.NaN
        private var lastY: Float = Float.NaN
        private var lastMoved: Boolean = false

        fun moved(eventTime: Long, rawX: Float, rawY: Float): Boolean {
            // Repeated calls for one event return the same answer, so callers agree.
            if (eventTime == lastEventTime) return lastMoved
            lastEventTime = eventTime
            // NaN means no sample yet, and the first sample always counts as movement.
            val firstSample = lastX.isNaN()
            lastMoved =
                firstSample ||
                    abs(rawX - lastX) > HOVER_JITTER_THRESHOLD_PX ||
                    abs(rawY - lastY) > HOVER_JITTER_THRESHOLD_PX
            lastX = rawX
            lastY = rawY
            return lastMoved
        }
    }
}
