package com.velmevik.ui.mobile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velmevik.R

/** The phone player's failure card: a title and a text over the video, in place of the error dialog. */
class MobileFailureView(private val host: View) {
    private val card: View = LayoutInflater.from(host.context)
        .inflate(R.layout.view_mobile_failure, host as ViewGroup, true)
    private val titleTv: TextView = card.findViewById(R.id.titleTv_MobileFailure)
    private val textTv: TextView = card.findViewById(R.id.textTv_MobileFailure)

    init {
        host.visibility = View.GONE
    }

    fun show(title: String?, text: String?) {
        titleTv.text = title.orEmpty()
        textTv.text = text.orEmpty()
        textTv.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        host.visibility = View.VISIBLE
        host.bringToFront()
    }

    fun hide() {
        host.visibility = View.GONE
    }
}
