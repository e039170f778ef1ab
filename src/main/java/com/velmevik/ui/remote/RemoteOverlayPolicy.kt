package com.velmevik.ui.remote

import kotlin.jvm.JvmStatic

/**
 * Открытие и закрытие оверлеев клавишами пульта — ЧИСТЫЙ объект без Android-вызовов.
 *
 * Клавиша своего открытого оверлея закрывает его, клавиша другого оверлея открывает свой.
 */
object RemoteOverlayPolicy {

    enum class Overlay {
        NONE,
        INFO,
        CHANNELS,
        RECENT,
        MENU,
        STATS,
        CAPTIONS,
        AUDIO_TRACK,

        /** Оверлей, который не открывается клавишами пульта. */
        OTHER
    }

    enum class Result {
        OPEN,
        CLOSE,
        RUN
    }

    /** Куда вернуться после закрытия: в меню или в кадр. */
    enum class CloseTo {
        MENU,
        FRAME
    }

    /**
     * Нажатие клавиши [action] при открытом [open]. Свой оверлей закрывается, иначе открывается;
     * действия без оверлея выполняются ([Result.RUN]).
     */
    @JvmStatic
    fun resultOf(action: RemoteKeyPolicy.Action, open: Overlay): Result {
        // Actions with no overlay of their own run directly, whatever is open.
        val own = overlayOf(action)
        if (own == Overlay.NONE) {
            return Result.RUN
        }
        // overlayOf never returns OTHER, so any overlay key replaces it; for example, INFO with
        // INFO open gives CLOSE, and with MENU open gives OPEN.
        return if (own == open) Result.CLOSE else Result.OPEN
    }

    /** Опции, открытые пультом или вне меню, закрываются в кадр, иначе — обратно в меню. */
    @JvmStatic
    fun closeOptionsTo(openedByRemote: Boolean, openedOutsideMenu: Boolean): CloseTo {
        // Either flag alone returns to the frame; the result is MENU only when both are false.
        return if (openedByRemote || openedOutsideMenu) {
            CloseTo.FRAME
        } else {
            CloseTo.MENU
        }
    }

    /** Выход из настроек, открытых пультом, ведёт в кадр, иначе — в меню. */
    @JvmStatic
    fun settingsReturnTo(openedByRemote: Boolean): CloseTo {
        return if (openedByRemote) {
            CloseTo.FRAME
        } else {
            CloseTo.MENU
        }
    }

    /** Оверлей, который открывает [action]; [Overlay.NONE] — действие без оверлея. */
    @JvmStatic
    fun overlayOf(action: RemoteKeyPolicy.Action): Overlay {
        // GUIDE maps to the channels overlay; actions outside this table count as overlay-free.
        return when (action) {
            RemoteKeyPolicy.Action.INFO -> Overlay.INFO
            RemoteKeyPolicy.Action.GUIDE -> Overlay.CHANNELS
            RemoteKeyPolicy.Action.RECENT -> Overlay.RECENT
            RemoteKeyPolicy.Action.MENU -> Overlay.MENU
            RemoteKeyPolicy.Action.STATS -> Overlay.STATS
            RemoteKeyPolicy.Action.CAPTIONS -> Overlay.CAPTIONS
            RemoteKeyPolicy.Action.AUDIO_TRACK -> Overlay.AUDIO_TRACK
            else -> Overlay.NONE
        }
    }
}
