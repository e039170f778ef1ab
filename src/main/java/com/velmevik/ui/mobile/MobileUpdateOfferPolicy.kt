package com.velmevik.ui.mobile

/** Update-dialog "later" policy. */
object MobileUpdateOfferPolicy {
    enum class Later { COUNT_AND_DISMISS, DISMISS, ASK, SILENCE }

    /** The checkbox is shown only for a phone offer. */
    @JvmStatic
    fun showsCheckbox(phone: Boolean, offer: Boolean): Boolean = phone && offer

    /**
     * Phones silence when the checkbox is checked and dismiss otherwise. Elsewhere the first
     * deferral is counted, later ones ask once and then dismiss.
     */
    @JvmStatic
    fun later(phone: Boolean, checked: Boolean, firstDeferral: Boolean,
              askedAlready: Boolean): Later = when {
        // Checked first, so on phones firstDeferral and askedAlready are ignored.
        phone -> if (checked) Later.SILENCE else Later.DISMISS
        firstDeferral -> Later.COUNT_AND_DISMISS
        // Reached only after the first deferral. The ask happens once, then plain dismissal
        // follows.
        askedAlready -> Later.DISMISS
        else -> Later.ASK
    }
}
