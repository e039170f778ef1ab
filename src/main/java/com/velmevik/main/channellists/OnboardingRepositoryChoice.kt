package com.velmevik.main.channellists

import com.velmevik.main.setup.OnboardingChoice

/**
 * Runs the pin through [OnboardingChoice.pinThenOpenGate]; opening the gate
 * observes the durable outbox, allows the gate and then publishes.
 */
class OnboardingRepositoryChoice(
    private val durableOutbox: () -> List<ChannelListOperation>,
    private val allowGate: () -> Unit,
    private val publish: () -> Unit,
    private val observeBeforeGate: (List<ChannelListOperation>) -> Unit = {},
) {
    fun run(pin: () -> Boolean): Boolean =
        OnboardingChoice.pinThenOpenGate(
            pin,
            {
                // The outbox is observed before allowGate, and publish runs only after the gate is
                // allowed.
                observeBeforeGate(durableOutbox())
                allowGate()
                publish()
            })
}
