/*
 * Runs a live-TV search over channels and programme guide entries as the user types, and lists the
 * matches as tappable rows. Each text change goes to onQueryChanged, which searches on a new
 * background thread and posts the results back to the main thread for render. render rebuilds the
 * list, adding a section head through addHead for each group that has matches. A generation
 * counter shared by these steps lets only the newest query's results reach the screen. open resets
 * the field and the list, and taps go to the onChannel and onProgram callbacks.
 */
package com.velmevik.ui.mobile.live

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.dto.TVProgramItem
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.managers.TVProgramManager
import com.velmevik.ui.activities.main.playlist.channels.LiveSearchQuery

/** Mobile-only search for live TV (channels + EPG). */
class MobileLiveSearchPanel(
    private val act: Activity,
    private val root: View,
    private val onChannel: (ChannelItem) -> Unit,
    private val onProgram: (TVProgramItem, ChannelItem) -> Unit
) {
    private val queryEt: EditText = root.findViewById(R.id.searchEt_MobileLiveFrag)
    private val resultsLl: LinearLayout = root.findViewById(R.id.searchResultsLl_MobileLiveFrag)
    private val resultsSv: NestedScrollView = root.findViewById(R.id.searchResultsSv_MobileLiveFrag)
    private val hintTv: TextView = root.findViewById(R.id.searchHintTv_MobileLiveFrag)
    /**
     * The background search posts back through this main-looper handler because views may only be
     * touched on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Bumped on every query change; a result only lands if it still matches the
    // newest query, so slow EPG searches never paint stale rows over the empty state.
    private var generation = 0

    init {
        queryEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                onQueryChanged()
            }
        })
    }

    /**
     * setText notifies the watcher, so onQueryChanged also runs here and bumps the generation,
     * which drops any search still in flight.
     */
    fun open() {
        queryEt.setText("")
        resultsLl.removeAllViews()
        hintTv.visibility = View.VISIBLE
        queryEt.requestFocus()
    }

    fun editor(): EditText = queryEt

    private fun onQueryChanged() {
        // The query is trimmed, so a query of only spaces counts as empty and shows the hint.
        val query = queryEt.text?.toString()?.trim().orEmpty()
        // The local copy keeps this query's number for the check after posting. For example,
        // typing "ne" then "new" gives generations 1 and 2; if the "ne" result arrives last, 1 !=
        // 2 and it is discarded.
        val generation = ++this.generation
        if (query.isEmpty()) {
            resultsLl.removeAllViews()
            hintTv.visibility = View.VISIBLE
            return
        }
        hintTv.visibility = View.GONE
        Thread {
            val channels = LiveSearchQuery.channels(
                ChannelsManager.shared().getChannels(),
                query
            )
            val programs = TVProgramManager.shared().search(query, 30)
            mainHandler.post {
                if (generation != this.generation) return@post
                render(channels, programs)
            }
        }.start()
    }

    private fun render(channels: List<ChannelItem>, programs: List<TVProgramItem>) {
        val inflater = LayoutInflater.from(act)
        resultsLl.removeAllViews()
        // Fresh search: always open at the top, even if the previous results
        // had been scrolled down.
        resultsSv.scrollTo(0, 0)
        if (channels.isNotEmpty()) {
            addHead(inflater, R.string.anyplayer2_live_search_channels, channels.size, first = true)
            for (channel in channels) {
                val row = inflater.inflate(R.layout.item_mobile_channel_row, resultsLl, false)
                MobileSearchChannelRow.bind(act, row, channel)
                row.setOnClickListener { onChannel(channel) }
                resultsLl.addView(row)
            }
        }
        if (programs.isNotEmpty()) {
            // The programmes head counts as first only when there is no channel section above it,
            // so it gets the top margin rather than the gap.
            addHead(inflater, R.string.anyplayer2_live_search_programs, programs.size, first = channels.isEmpty())
            for (program in programs) {
                val row = inflater.inflate(R.layout.item_mobile_search_program, resultsLl, false)
                // A programme whose channel id is unknown still gets a row, with an empty channel
                // name in its subtitle and no click listener.
                val channel = ChannelsManager.shared().getChannelById(program.channelId)
                row.findViewById<TextView>(R.id.titleTv_MobileSearchProgram).text = program.title
                row.findViewById<TextView>(R.id.subTv_MobileSearchProgram).text =
                    LiveSearchQuery.programSubtitle(
                        program.date,
                        program.time,
                        channel?.title.orEmpty()
                    )
                if (channel != null) {
                    row.setOnClickListener { onProgram(program, channel) }
                }
                resultsLl.addView(row)
            }
        }
    }

    private fun addHead(inflater: LayoutInflater, titleRes: Int, count: Int, first: Boolean) {
        val head = inflater.inflate(R.layout.item_mobile_section_head, resultsLl, false)
        head.findViewById<TextView>(R.id.titleTv_MobileSearchHead).text =
            IPTVApplication.getStringUI(titleRes)
        head.findViewById<TextView>(R.id.countTv_MobileSearchHead).text = count.toString()
        // The cast works because the head is inflated with resultsLl as parent, which gives it
        // layout params that support margins.
        val lp = head.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = act.resources.getDimensionPixelSize(
            if (first) R.dimen.anyplayer2_mobile_live_search_head_top
            else R.dimen.anyplayer2_mobile_live_panel_gap
        )
        head.layoutParams = lp
        resultsLl.addView(head)
    }
}
