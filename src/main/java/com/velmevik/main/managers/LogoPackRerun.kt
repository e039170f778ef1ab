package com.velmevik.main.managers

/**
 * The small rule about when a requested logo scrape is allowed to start.
 *
 * A scrape asked for while another one runs is deferred until that one finishes. The state is a
 * pair and this is the machine that moves it.
 */
object LogoPackRerun {

    /**
     * [running] says a run is in progress. [pending] is a request that arrived while it was set and
     * is owed afterwards.
     */
    data class State(
        val running: Boolean = false,
        val pending: Boolean = false
    )

    /** What to do about a request. [startNow] is true only when the caller may start a run. */
    data class Step(val state: State, val startNow: Boolean)

    /** A request either starts the run or is recorded as owed. */
    @JvmStatic
    fun request(state: State): Step =
        if (state.running) Step(State(running = true, pending = true), startNow = false)
        else Step(State(running = true, pending = false), startNow = true)

    /** The end of a run starts the next one if anything was asked for in the meantime. */
    @JvmStatic
    fun finish(state: State): Step =
        if (state.pending) Step(State(running = true, pending = false), startNow = true)
        else Step(State(running = false, pending = false), startNow = false)
}
