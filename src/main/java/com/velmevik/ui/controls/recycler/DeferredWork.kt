package com.velmevik.ui.controls.recycler

/**
 * Связывает отложенную работу с жизнью View.
 *
 * detached() снимает флаг жизни и отменяет все задачи очереди; действия, обёрнутые до этого,
 * при запуске ничего не делают. attached() снова разрешает выполнение.
 */
class DeferredWork(private val queue: Queue) {
    /**
     * Checked at run time, not wrap time: an action wrapped before detached() runs again once
     * attached() is called.
     */
    private var alive = true

    /** Отложить действие; после detached() оно не выполняется. */
    fun post(action: Runnable) {
        queue.post(guarded(action))
    }

    /** Обернуть действие тем же guard, не отправляя его в очередь. */
    fun wrap(action: Runnable): Runnable = guarded(action)

    /** Останавливает выполнение отложенных действий и отменяет задачи очереди. */
    fun detached() {
        // Cleared before cancelAll(), so a task the queue does not cancel still finds the flag
        // down.
        alive = false
        queue.cancelAll()
    }

    fun attached() {
        alive = true
    }

    val isAlive: Boolean get() = alive

    private fun guarded(action: Runnable): Runnable {
        val work = this
        return Runnable {
            if (work.isAlive) action.run()
        }
    }

    /** Минимальный контракт очереди отложенных задач. */
    interface Queue {
        fun post(task: Runnable)
        fun cancelAll()
    }
}
