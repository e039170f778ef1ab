/*
 * Keeps a label showing one of two cues while a RecyclerView can scroll further down or up, and
 * hides it otherwise. The cue value chosen is passed to `string` to get the label text. Scroll and
 * layout changes refresh right away. Adapter data changes post a deferred refresh, so a burst of
 * notifications leads to one refresh. Each refresh also moves the data observer to whatever
 * adapter the list holds now. Call `close` to detach every listener; after that, `refresh` does
 * nothing.
 */
package com.velmevik.ui.mobile.settings

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** Shows a cue while the settings list can scroll further down or up. */
class NicePlayerSettingsScrollCue(
    private val list: RecyclerView,
    private val label: TextView,
    private val below: Int,
    private val above: Int,
    private val string: (Int) -> String
) : AutoCloseable {
    /**
     * The adapter the observer is registered on. It is kept so that an adapter swap can unregister
     * the old one before registering the new one.
     */
    private var observed: RecyclerView.Adapter<*>? = null
    private var closed = false
    /**
     * One shared Runnable instance, so `removeCallbacks` can cancel a refresh that is still
     * pending.
     */
    private val update = Runnable { refresh() }
    private val scroll = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = refresh()
    }
    private val layout = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> refresh() }
    /**
     * Data changes only schedule a refresh. The scroll range is read later from the posted
     * runnable, not while the notification is running.
     */
    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = schedule()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = schedule()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = schedule()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = schedule()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = schedule()
    }

    init {
        list.addOnScrollListener(scroll)
        list.addOnLayoutChangeListener(layout)
        refresh()
    }

    /** Re-evaluates the current adapter and scroll range. */
    fun refresh() {
        if (closed) return
        val current = list.adapter
        // Compares by identity, so the observer is re-registered only when the list holds a
        // different adapter object, or none.
        if (observed !== current) {
            observed?.unregisterAdapterDataObserver(observer)
            observed = current
            current?.registerAdapterDataObserver(observer)
        }
        // Downward scroll wins. A list that can scroll both ways shows `below`. A hidden or gone
        // list shows no cue. A cue value of 0 means no cue, so passing 0 as `below` or `above`
        // also hides the label.
        val cue = when {
            list.visibility != View.VISIBLE -> 0
            list.canScrollVertically(1) -> below
            list.canScrollVertically(-1) -> above
            else -> 0
        }
        val text = if (cue == 0) "" else string(cue)
        // Skips `setText` when the text is unchanged. This avoids a text update on every scroll
        // step.
        if (label.text.toString() != text) label.text = text
        // INVISIBLE rather than GONE keeps the label's space, so hiding the cue does not shift the
        // layout.
        label.visibility = if (cue == 0) View.INVISIBLE else View.VISIBLE
    }

    private fun schedule() {
        // Cancelling first leaves at most one refresh queued.
        list.removeCallbacks(update)
        list.post(update)
    }

    /**
     * Removes the pending refresh, both listeners and the data observer. `closed` stops any later
     * `refresh` call, even one already posted, from re-registering.
     */
    override fun close() {
        closed = true
        list.removeCallbacks(update)
        list.removeOnScrollListener(scroll)
        list.removeOnLayoutChangeListener(layout)
        observed?.unregisterAdapterDataObserver(observer)
        observed = null
    }
}
