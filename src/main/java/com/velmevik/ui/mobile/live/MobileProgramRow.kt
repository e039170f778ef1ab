/*
 * Binds one guide program into a row view. ProgramRowPolicy.resolve compares the program's start
 * and stop with the current clock to decide whether it is live or past, and whether its archive
 * can be offered. MobileProgramRowPolicy then picks the trailing mark. The state sets the colours
 * of the time and the title, and the mark sets which icon shows and where the title must stop.
 * Colours and the archive suffix are read once, when the instance is built, and are then reused
 * for every bind.
 */
package com.velmevik.ui.mobile.live

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.dto.TVProgramItem
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.ui.activities.main.playlist.adapters.ProgramRowPolicy
import com.velmevik.ui.theme.AnyPlayer2Locale
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * One EPG line in the mobile player guide.
 */
class MobileProgramRow {

    private val archiveSuffix =
        " \u00b7 " + IPTVApplication.getStringUI(R.string.anyplayer2_mobile_live_program_archive)
    private val pastColor = Utils.getColor(R.color.anyplayer2_text_disabled)
    private val liveColor = Utils.getColor(R.color.anyplayer2_success)
    private val timeColor = Utils.getColor(R.color.anyplayer2_live_channel_program)
    private val titleColor = Utils.getColor(R.color.anyplayer2_text_secondary)
    private val liveTitleColor = Utils.getColor(R.color.anyplayer2_text_primary)
    private val suffixColor = Utils.getColor(R.color.anyplayer2_hint_separator)

    fun bind(row: View, program: TVProgramItem, archiveExists: Boolean, hasReminder: Boolean) {
        val timeTv = row.findViewById<TextView>(R.id.timeTv_MobileProgramRow)
        val titleTv = row.findViewById<TextView>(R.id.titleTv_MobileProgramRow)
        val dotV = row.findViewById<View>(R.id.dotV_MobileProgramRow)
        val bellTv = row.findViewById<TextView>(R.id.bellTv_MobileProgramRow)

        // The time is read on each bind, so a row's state is fixed by when it was last bound.
        val decision = ProgramRowPolicy.resolve(program.start, program.stop,
            AnyPlayer2Time.nowMs(), archiveExists)
        val isLive = decision.state == ProgramRowPolicy.State.LIVE
        val isPast = decision.state == ProgramRowPolicy.State.PAST
        // A live program that also has a reminder gets only the live dot.
        val mark = MobileProgramRowPolicy.mark(isLive, hasReminder)

        timeTv.text = ProgramRowPolicy.startLabel(program.start, AnyPlayer2Locale.current(),
            AnyPlayer2Time.zone())
        // Past rows dim both the time and the title. Live rows get the success colour on the time
        // but the primary colour on the title.
        timeTv.setTextColor(when {
            isLive -> liveColor
            isPast -> pastColor
            else -> timeColor
        })
        titleTv.text = title(program, decision.archiveAvailable)
        titleTv.setTextColor(when {
            isPast -> pastColor
            isLive -> liveTitleColor
            else -> titleColor
        })

        dotV.visibility = if (mark == MobileProgramRowPolicy.Mark.LIVE_DOT) View.VISIBLE
            else View.GONE
        bellTv.visibility = if (mark == MobileProgramRowPolicy.Mark.REMINDER_BELL) View.VISIBLE
            else View.GONE
        bellTv.setTextColor(AnyPlayer2Theme.accent())

        // The title stops before the live dot or reminder bell.
        val titleParams = titleTv.layoutParams as ConstraintLayout.LayoutParams
        // For example, the end margin is 14dp with no mark, 14+8+10=32dp with the dot, and
        // 14+14+10=38dp with the bell.
        titleParams.marginEnd = Utils.dpToPixels(MobileProgramRowPolicy.titleEndMarginDp(mark))
        // Assigning the params back makes the view apply the new margin.
        titleTv.layoutParams = titleParams
    }

    /** "Title \u00b7 Archive" only when the archive is available; the suffix, bullet included, takes its own colour. */
    private fun title(program: TVProgramItem, archiveAvailable: Boolean): CharSequence {
        // A plain title carries no span, so it keeps the colour set in bind.
        if (!archiveAvailable) return program.title
        val span = SpannableStringBuilder(program.title).append(archiveSuffix)
        // The span begins at the title's length; for "News" it colours from index 4 to the end.
        span.setSpan(ForegroundColorSpan(suffixColor), program.title.length, span.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }

    private companion object {
        @Deprecated("")
        const val SEPARATOR = " \u00b7 "
    }
}
