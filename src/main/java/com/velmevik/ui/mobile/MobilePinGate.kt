package com.velmevik.ui.mobile

/** Asks for the channels PIN over the player before a locked channel plays. */
interface MobilePinGate {
    fun interface Answer {
        fun onAnswer(accepted: Boolean)
    }

    fun askChannelCode(channelTitle: String, answer: Answer)
}
