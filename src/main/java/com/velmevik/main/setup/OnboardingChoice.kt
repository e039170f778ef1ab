package com.velmevik.main.setup

object OnboardingChoice {
    /** Runs [pin], then [openGate], and returns the result of [pin]. */
    @JvmStatic
    fun <T> pinThenOpenGate(
        pin: () -> T,
        openGate: () -> Unit,
    ): T {
        // The gate opens only after pin returns. If pin throws, the gate is left as it was.
        val result = pin()
        openGate()
        return result
    }
}
