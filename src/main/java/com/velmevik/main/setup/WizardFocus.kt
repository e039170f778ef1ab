/*
 * Maps each setup wizard screen state to the control that should take focus. The when covers every
 * Screen, so adding a Screen value fails to compile until it gets a Target.
 */
package com.velmevik.main.setup

internal object WizardFocus {
    enum class Screen {
        QR_WAITING, QR_CHECKING, QR_FAILED,
        LOADING_RUNNING, LOADING_READY, LOADING_ERROR,
        RESTORE_WAITING, RESTORE_DEVICES, RESTORE_CATEGORIES, RESTORE_BUSY, RESTORE_ERROR,
    }

    enum class Target { NONE, BACK, NEW_QR, CONTINUE, RETRY, RESTORE, SKIP, LIST }

    @JvmStatic
    fun target(screen: Screen): Target = when (screen) {
        Screen.QR_WAITING -> Target.BACK
        Screen.QR_CHECKING -> Target.NONE
        Screen.QR_FAILED -> Target.NEW_QR
        Screen.LOADING_RUNNING -> Target.NONE
        Screen.LOADING_READY -> Target.CONTINUE
        Screen.LOADING_ERROR -> Target.RETRY
        Screen.RESTORE_WAITING -> Target.SKIP
        Screen.RESTORE_DEVICES -> Target.LIST
        Screen.RESTORE_CATEGORIES -> Target.RESTORE
        Screen.RESTORE_BUSY -> Target.NONE
        Screen.RESTORE_ERROR -> Target.RETRY
    }
}
