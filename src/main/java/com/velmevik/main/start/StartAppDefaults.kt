package com.velmevik.main.start

object StartAppDefaults {
    private var applied = false

    /**
     * Выполняет [apply] только при первом вызове; возвращает true, если выполнение было.
     */
    @JvmStatic
    fun applyOnce(apply: Runnable): Boolean {
        // The check and the set share one lock, so concurrent callers run apply at most once.
        synchronized(StartAppDefaults::class.java) {
            if (applied) return false
            // The flag is set before running, so an apply that throws is not retried.
            applied = true
            apply.run()
            return true
        }
    }

    @JvmStatic
    @Synchronized
    fun resetForTests() {
        applied = false
    }
}
