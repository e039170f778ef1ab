package com.velmevik.main.reset

object AccountResetPlan {

    /** One sub-step of a reset. */
    enum class Step(val kind: Kind) {
        /**
         * Sorting by rank is stable, so steps of equal rank keep this order. FULL gives
         * CLEAR_CACHE, then the three storage steps, then EXIT_PROCESS.
         */
        CLEAR_CACHE(Kind.DESTRUCTIVE),
        FORGET_FIRST_LAUNCH(Kind.ORDINARY),
        CLEAR_APP_PARAMETERS(Kind.ORDINARY),
        CLEAR_CREDENTIALS(Kind.ORDINARY),
        EXIT_PROCESS(Kind.EXIT),
    }

    /** The kind of work a step is, which is also the precedence between concurrent work. */
    enum class Kind(val rank: Int) {
        /**
         * A lower rank takes precedence, so rank 0 is picked or run before rank 1.
         */
        DESTRUCTIVE(0),
        ORDINARY(1),
        /** Ends the process. Ranked last. */
        EXIT(2),
    }

    enum class Outcome { NOT_STARTED, RUNNING, HALTED, COMPLETE }

    /** Which sub-steps a reset includes. */
    data class Request(
        val clearCache: Boolean,
        val forgetFirstLaunch: Boolean,
        val clearAppParameters: Boolean,
        val clearCredentials: Boolean,
        val exitProcess: Boolean,
    ) {
        /**
         * The when is exhaustive, so a new Step needs a flag here.
         */
        internal fun includes(step: Step) = when (step) {
            Step.CLEAR_CACHE -> clearCache
            Step.FORGET_FIRST_LAUNCH -> forgetFirstLaunch
            Step.CLEAR_APP_PARAMETERS -> clearAppParameters
            Step.CLEAR_CREDENTIALS -> clearCredentials
            Step.EXIT_PROCESS -> exitProcess
        }

        companion object {
            @JvmField
            val FULL = Request(
                clearCache = true,
                forgetFirstLaunch = true,
                clearAppParameters = true,
                clearCredentials = true,
                exitProcess = true,
            )
        }
    }

    /** The storage clearing that a reset delegates. */
    interface StorageSteps {
        fun forgetFirstLaunch()
        fun clearAppParameters()
        fun clearCredentials()
    }

    /** Requested steps, ordered by the rank of their kind. */
    @JvmStatic
    fun steps(request: Request): List<Step> =
        Step.values().filter(request::includes).sortedBy { it.kind.rank }

    /** Runs the storage clearing for a storage step; other steps do nothing here. */
    @JvmStatic
    fun applyStorageStep(step: Step, storage: StorageSteps) {
        when (step) {
            Step.FORGET_FIRST_LAUNCH -> storage.forgetFirstLaunch()
            Step.CLEAR_APP_PARAMETERS -> storage.clearAppParameters()
            Step.CLEAR_CREDENTIALS -> storage.clearCredentials()
            // These steps have no storage work to run here.
            Step.CLEAR_CACHE, Step.EXIT_PROCESS -> Unit
        }
    }

    /** The cache work that has been requested. */
    @JvmStatic
    fun queuedWork(hasDestructiveClean: Boolean, hasMeasurement: Boolean): Set<CacheWork> = buildSet {
        // A set holds each kind of work at most once.
        if (hasDestructiveClean) add(CacheWork.DESTRUCTIVE_CLEAN)
        if (hasMeasurement) add(CacheWork.MEASUREMENT)
    }

    /**
     * Which of queued cache work may start, or `null` when nothing is queued.
     *
     * Two kinds of cache work can be requested in one session: the destructive wipe and the
     * ordinary size measurement. The one with the higher precedence goes first.
     */
    @JvmStatic
    fun nextInQueue(queued: Collection<CacheWork>): CacheWork? =
        queued.minByOrNull { it.kind.rank }

    /**
     * Whether a piece of cache work must be held rather than started now. True while anything of
     * a higher precedence is outstanding. Equal precedence does not wait.
     */
    @JvmStatic
    fun mustQueueBehind(incoming: CacheWork, queued: Collection<CacheWork>): Boolean =
        queued.any { it.kind.rank < incoming.kind.rank }

    /** The two kinds that the policy above arbitrates between. */
    enum class CacheWork(val kind: Kind) {
        /**
         * A measurement is held while this is queued, but this never waits for a measurement.
         */
        DESTRUCTIVE_CLEAN(Kind.DESTRUCTIVE),
        MEASUREMENT(Kind.ORDINARY),
    }

    /** What a reset session has done so far. */
    data class Progress(
        val plan: List<Step>,
        val done: List<Step>,
        val running: Step?,
        val failedAt: Step?,
    ) {
        /** Steps neither completed nor in progress nor failed. */
        val pending: List<Step>
            get() = plan.drop(done.size + if (running != null || failedAt != null) 1 else 0)

        val outcome: Outcome
            get() = when {
                // Order matters here. A recorded failure outranks everything, and a running step
                // outranks finished ones.
                failedAt != null -> Outcome.HALTED
                running != null -> Outcome.RUNNING
                // Checked before the completion check, so a plan with no steps reports
                // NOT_STARTED, never COMPLETE.
                done.isEmpty() -> Outcome.NOT_STARTED
                // With a plan of three, two done and none running, pending drops two and still
                // holds one, so the session stays RUNNING.
                pending.isEmpty() -> Outcome.COMPLETE
                else -> Outcome.RUNNING
            }
    }

    /**
     * The plan is fixed here. Later transitions only move steps between running, done and failed.
     */
    @JvmStatic
    fun started(request: Request): Progress =
        Progress(plan = steps(request), done = emptyList(), running = null, failedAt = null)

    /**
     * The step that [startedStep] would put in flight, or `null` when nothing is left to run or
     * a step is already running or has failed.
     */
    @JvmStatic
    fun nextStep(progress: Progress): Step? =
        if (progress.running != null || progress.failedAt != null) null
        else progress.plan.getOrNull(progress.done.size)

    /**
     * Marks [nextStep] as in flight. Nothing is marked when there is nothing to run, or while
     * another step or a failure is already recorded.
     */
    @JvmStatic
    fun startedStep(progress: Progress): Progress =
        nextStep(progress)?.let { progress.copy(running = it) } ?: progress

    @JvmStatic
    fun finishedStep(progress: Progress): Progress {
        // Finishing with nothing in flight leaves progress unchanged.
        val finished = progress.running ?: return progress
        return progress.copy(running = null, done = progress.done + finished)
    }

    @JvmStatic
    fun failedStep(progress: Progress): Progress {
        // Failing with nothing in flight records no failure.
        val failed = progress.running ?: return progress
        return progress.copy(running = null, failedAt = failed)
    }
}
