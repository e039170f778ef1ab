/*
 * Shows a message dialog with a poster, a type and name, and a body built from description,
 * actors, director and audio tracks, then reports its closing through a callback. newInstance
 * stores every value in companion-object fields shared by all instances and returns a new
 * fragment. onContentCreated reads those fields later, so a second newInstance call before the
 * content is built changes what the earlier fragment shows. Tapping the content dismisses the
 * dialog, and onDismiss clears the stored callback before calling it.
 */
package com.velmevik.ui.activities.main.library

import android.content.DialogInterface
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment
import com.velmevik.ui.controls.imageview.ImageRView
import com.velmevik.ui.theme.AnyPlayer2Theme

class DetailsInfoDlgFragment : AnyPlayer2MessageDlgFragment() {
    /**
     * Implemented by the caller and invoked from onDismiss, after the base dismissal has run.
     */
    interface IDetailsInfoDlgCallback {
        fun onResult()
    }

    companion object {
        private var posterUrl: String? = null
        private var type: String? = null
        private var name: String? = null
        private var description: String? = null
        private var actors: String? = null
        private var director: String? = null
        private var audioTracks: String? = null
        /**
         * Set to null in onDismiss, so it fires only for the first dismissal after newInstance.
         */
        private var callback: IDetailsInfoDlgCallback? = null

        // The dialog content is kept in static state and read back when the content view is created.
        @JvmStatic
        fun newInstance(
            posterUrl: String?,
            type: String?,
            name: String?,
            description: String?,
            actors: String?,
            director: String?,
            audioTracks: String?,
            callback: IDetailsInfoDlgCallback?
        ): DetailsInfoDlgFragment {
            this.posterUrl = posterUrl
            this.type = type
            this.name = name
            this.description = description
            this.actors = actors
            this.director = director
            this.audioTracks = audioTracks
            this.callback = callback
            return DetailsInfoDlgFragment()
        }
    }

    override fun title(): String = getStringUI(R.string.anyplayer2_details_info_title)

    override fun cardWidthDp(): Int = 560

    override fun cardColor(): Int =
        AnyPlayer2Theme.panelColor(ContextCompat.getColor(requireContext(), R.color.anyplayer2_surface_2))

    /**
     * With no buttons, the dialog closes through onContentClick or through the base dialog's own
     * dismissal.
     */
    override fun buttons(): List<Btn> = emptyList()

    override fun contentLayoutId(): Int = R.layout.content_details_info

    override fun onContentClick() {
        dismiss()
    }

    override fun onContentCreated(content: View) {
        // A null type or name shows as empty text rather than the string "null".
        content.findViewById<TextView>(R.id.typeTv_DetailsInfo).text = type ?: ""
        content.findViewById<TextView>(R.id.nameTv_DetailsInfo).text = name ?: ""

        // Sections are separated by a blank line, and blank values add nothing. For example,
        // actors "Tom , Ann" with an empty description gives the actors label, then "Tom" and
        // "Ann" on separate lines, with no leading blank line.
        val body = StringBuilder()
        appendSection(body, getStringUI(R.string.description), description)
        appendSection(body, getStringUI(R.string.actors), actors)
        appendSection(body, getStringUI(R.string.director), director)
        appendSection(body, getStringUI(R.string.audio_tracks), audioTracks)
        content.findViewById<TextView>(R.id.bodyTv_DetailsInfo).text = body.toString().trim()

        val poster = content.findViewById<ImageRView>(R.id.posterIv_DetailsInfo)
        // A null or empty URL falls back to the stub drawable. Otherwise, the URL is set on the
        // view first, and the view is then handed to the image manager with the same 220 by 328
        // size.
        if (posterUrl.isNullOrEmpty()) {
            poster.setImageResource(R.drawable.ic_stub_poster_big)
        } else {
            poster.setUrl(posterUrl, 220, 328)
            Project.getProject().imageManager.putImage(poster, 220, 328)
        }
    }

    // Appends a labelled section with each comma-separated value on its own line; blank values are skipped.
    private fun appendSection(builder: StringBuilder, label: String, value: String?) {
        if (value.isNullOrBlank()) return
        // The separator goes in only when the builder already has text, so the first shown section
        // starts at the top.
        if (builder.isNotEmpty()) builder.append("\n\n")
        builder.append(label).append("\n").append(value.split(',').joinToString("\n") { it.trim() })
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The static field is cleared before the callback runs, so the callback runs at most once.
        val cb = callback
        callback = null
        super.onDismiss(dialog)
        cb?.onResult()
    }
}
