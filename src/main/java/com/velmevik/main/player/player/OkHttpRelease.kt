/*
 * Shuts down an OkHttp client's dispatcher executor and evicts its pooled connections off the
 * calling thread. The eviction is queued on that same executor before shutdown, and a daemon
 * thread runs it if the executor refuses.
 */
package com.velmevik.main.player.player

import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient

object OkHttpRelease {


    @JvmStatic
    fun releaseAsync(client: OkHttpClient) {

        val pool = client.connectionPool
        releaseAsync(client.dispatcher.executorService) { pool.evictAll() }
    }

    @JvmStatic
    fun releaseAsync(executor: ExecutorService, evict: Runnable): Boolean {
        val background = Runnable {
            try {
                evict.run()
            } catch (e: Throwable) {}
        }
        var accepted = true
        try {
            executor.execute(background)
        } catch (e: RejectedExecutionException) {
            Thread(background, "anyplayer2-okhttp-release").apply {
                isDaemon = true
                start()
            }
            // False tells the caller the executor refused the task and the fallback thread ran it.
            accepted = false
        }
        // Called after execute, so the eviction is already queued when new submissions start being
        // refused.
        executor.shutdown()
        return accepted
    }
}
