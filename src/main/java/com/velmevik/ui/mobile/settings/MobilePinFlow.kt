package com.velmevik.ui.mobile.settings

import com.velmevik.R

/** Steps of the phone PIN sheet, read off the field label that [AccessPinController] gives. */
object MobilePinFlow {
    enum class Step { CREATE, CURRENT, NEW }
    enum class Badge { STEP, PRIMARY }

    @JvmStatic
    fun step(fieldLabelRes: Int): Step = when (fieldLabelRes) {
        R.string.passcode_current -> Step.CURRENT
        R.string.passcode_new -> Step.NEW
        else -> Step.CREATE
    }

    @JvmStatic
    fun fieldLabelRes(step: Step): Int = when (step) {
        Step.CREATE -> R.string.passcode
        Step.CURRENT -> R.string.passcode_current
        Step.NEW -> R.string.passcode_new
    }

    /** Changing a PIN takes two numbered steps; creating one shows its primary action instead. */
    @JvmStatic
    fun badge(step: Step): Badge = if (step == Step.CREATE) Badge.PRIMARY else Badge.STEP

    @JvmStatic
    fun number(step: Step): Int = if (step == Step.NEW) 2 else 1

    @JvmStatic
    fun count(step: Step): Int = if (step == Step.CREATE) 1 else 2

    @JvmStatic
    fun showsAnswer(errorRes: Int): Boolean = errorRes != 0

    /** Removing is offered where the current PIN is typed. */
    @JvmStatic
    fun showsRemove(step: Step): Boolean = step == Step.CURRENT

    /** A digit typed after a refused entry starts a fresh one. */
    @JvmStatic
    fun restartsEntry(filled: Int, errorRes: Int): Boolean = filled > 0 && errorRes != 0

    /** The new PIN is applied by its fourth digit; the current one waits for Apply or Remove. */
    @JvmStatic
    fun submitsOnFourthDigit(step: Step): Boolean = step == Step.NEW
}
