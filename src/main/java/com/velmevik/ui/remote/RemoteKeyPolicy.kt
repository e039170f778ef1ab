/*
 * Routes remote-control key codes to an action according to the current screen mode, using only
 * KeyEvent constants. actionOf checks the volume keys first, then digits through digitOf, and then
 * a table of key codes. Each entry in that table goes through a small mode filter that returns the
 * given action for the modes it allows and NONE for all other modes. The resulting Action values
 * are what RemoteOverlayPolicy.overlayOf reads to decide which overlay a key opens.
 */
package com.velmevik.ui.remote

import android.view.KeyEvent
import kotlin.jvm.JvmStatic

/**
 * Маршрутизация клавиш пульта по режиму экрана — ЧИСТЫЙ объект без Android-вызовов
 * (используются только константы keycode).
 *
 * Громкость отдаётся системе ([Action.SYSTEM]), цифры идут в набор номера, остальные клавиши
 * сопоставляются с действием текущего режима; [Action.NONE] — клавиша не обрабатывается.
 */
object RemoteKeyPolicy {

    /**
     * Has the same value (-1) as ChannelNumberEntryPolicy.NO_DIGIT, and append ignores any value
     * outside 0..9, so digitOf's result can be passed to it unchanged.
     */
    const val NO_DIGIT = -1

    /** Цифра клавиши (основной ряд и цифровой блок); для прочих клавиш — [NO_DIGIT]. */
    @JvmStatic
    fun digitOf(keyCode: Int): Int {
        // The top-row code and the numpad code for a digit give the same value, so
        // KEYCODE_NUMPAD_7 and KEYCODE_7 both give 7; every other code gives NO_DIGIT.
        return when (keyCode) {
            KeyEvent.KEYCODE_NUMPAD_0, KeyEvent.KEYCODE_0 -> 0
            KeyEvent.KEYCODE_NUMPAD_1, KeyEvent.KEYCODE_1 -> 1
            KeyEvent.KEYCODE_NUMPAD_2, KeyEvent.KEYCODE_2 -> 2
            KeyEvent.KEYCODE_NUMPAD_3, KeyEvent.KEYCODE_3 -> 3
            KeyEvent.KEYCODE_NUMPAD_4, KeyEvent.KEYCODE_4 -> 4
            KeyEvent.KEYCODE_NUMPAD_5, KeyEvent.KEYCODE_5 -> 5
            KeyEvent.KEYCODE_NUMPAD_6, KeyEvent.KEYCODE_6 -> 6
            KeyEvent.KEYCODE_NUMPAD_7, KeyEvent.KEYCODE_7 -> 7
            KeyEvent.KEYCODE_NUMPAD_8, KeyEvent.KEYCODE_8 -> 8
            KeyEvent.KEYCODE_NUMPAD_9, KeyEvent.KEYCODE_9 -> 9
            else -> NO_DIGIT
        }
    }

    /** Клавиши громкости и отключения звука остаются системе. */
    @JvmStatic
    fun isSystemKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
    }

    /** Действие клавиши [keyCode] в режиме [mode]; [Action.NONE] — клавиша не наша. */
    @JvmStatic
    fun actionOf(mode: Mode, keyCode: Int): Action {
        // Checked before any mode filtering, so volume and mute give SYSTEM in every mode,
        // including TEXT_INPUT and WIZARD.
        if (isSystemKey(keyCode)) {
            return Action.SYSTEM
        }
        // Digit keys are decided here by mode alone and never reach the table below; for example,
        // KEYCODE_5 gives DIGIT in TEXT_INPUT and NONE in LIVE_PANEL.
        if (digitOf(keyCode) != NO_DIGIT) {
            return digitAction(mode)
        }
        return when (keyCode) {
            KeyEvent.KEYCODE_PAGE_UP -> paging(mode, Action.PAGE_UP)
            KeyEvent.KEYCODE_PAGE_DOWN -> paging(mode, Action.PAGE_DOWN)
            // Listed on its own, but gives NONE in every mode, the same result as the else branch.
            KeyEvent.KEYCODE_MEDIA_RECORD, KeyEvent.KEYCODE_BOOKMARK -> Action.NONE
            KeyEvent.KEYCODE_PROG_RED -> live(mode, Action.FAVORITE)
            KeyEvent.KEYCODE_PROG_GREEN -> player(mode, Action.RECENT)
            // The blue key and KEYCODE_INFO both go through infoAction, so both give INFO only in
            // LIVE_PLAYER, LIVE_PANEL, ARCHIVE and VOD_PLAYER.
            KeyEvent.KEYCODE_PROG_BLUE -> infoAction(mode)
            KeyEvent.KEYCODE_CAPTIONS -> if (mode == Mode.LIVE_PLAYER || mode == Mode.LIVE_PANEL || mode == Mode.ARCHIVE || mode == Mode.VOD_PLAYER) {
                Action.CAPTIONS
            } else {
                Action.NONE
            }
            // VOD_PLAYER is excluded here, unlike for captions and audio track;
            // RemoteOverlayPolicy.overlayOf maps the resulting GUIDE to Overlay.CHANNELS.
            KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_PROG_YELLOW -> if (mode == Mode.LIVE_PLAYER || mode == Mode.LIVE_PANEL || mode == Mode.ARCHIVE) Action.GUIDE else Action.NONE
            KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK -> if (mode == Mode.LIVE_PLAYER || mode == Mode.LIVE_PANEL || mode == Mode.ARCHIVE || mode == Mode.VOD_PLAYER) Action.AUDIO_TRACK else Action.NONE
            KeyEvent.KEYCODE_INFO -> infoAction(mode)
            KeyEvent.KEYCODE_CHANNEL_UP -> channelStep(mode, Action.CHANNEL_UP)
            KeyEvent.KEYCODE_CHANNEL_DOWN -> channelStep(mode, Action.CHANNEL_DOWN)
            KeyEvent.KEYCODE_LAST_CHANNEL -> channelStep(mode, Action.LAST_CHANNEL)
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> transport(mode, Action.PLAY_PAUSE)
            KeyEvent.KEYCODE_MEDIA_PLAY -> transport(mode, Action.PLAY)
            KeyEvent.KEYCODE_MEDIA_REWIND -> transport(mode, Action.REWIND)
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> transport(mode, Action.FAST_FORWARD)
            KeyEvent.KEYCODE_MEDIA_PAUSE -> transport(mode, Action.PAUSE)
            KeyEvent.KEYCODE_MEDIA_STOP -> transport(mode, Action.STOP)
            KeyEvent.KEYCODE_MEDIA_NEXT -> transport(mode, Action.NEXT)
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> transport(mode, Action.PREVIOUS)
            KeyEvent.KEYCODE_SEARCH -> live(mode, Action.SEARCH)
            // MENU is allowed everywhere except WIZARD and TEXT_INPUT; the next line also blocks
            // SETTINGS while SETTINGS is already the mode.
            KeyEvent.KEYCODE_MENU -> if (mode == Mode.WIZARD || mode == Mode.TEXT_INPUT) Action.NONE else Action.MENU
            KeyEvent.KEYCODE_SETTINGS -> if (mode == Mode.SETTINGS || mode == Mode.TEXT_INPUT || mode == Mode.WIZARD) Action.NONE else Action.SETTINGS
            // This when has no else branch and must cover every Mode, just as digitAction must, so
            // adding a Mode value breaks compilation at both places until the new mode is placed.
            // TV gives LIVE only from ARCHIVE, LIBRARY, VOD_PLAYER and SETTINGS.
            KeyEvent.KEYCODE_TV -> when (mode) {
                Mode.LIVE_PLAYER, Mode.LIVE_PANEL, Mode.CHANNELS, Mode.TEXT_INPUT, Mode.WIZARD -> Action.NONE
                Mode.ARCHIVE, Mode.LIBRARY, Mode.VOD_PLAYER, Mode.SETTINGS -> Action.LIVE
            }
            else -> Action.NONE
        }
    }

    private fun infoAction(mode: Mode): Action {
        return when (mode) {
            Mode.LIVE_PLAYER, Mode.LIVE_PANEL, Mode.ARCHIVE, Mode.VOD_PLAYER -> Action.INFO
            else -> Action.NONE
        }
    }

    /** Действия эфира: плеер, панель, архив и список каналов. */
    private fun live(mode: Mode, action: Action): Action {
        return when (mode) {
            Mode.LIVE_PLAYER, Mode.LIVE_PANEL, Mode.ARCHIVE, Mode.CHANNELS -> action
            else -> Action.NONE
        }
    }

    /** Действия окна плеера эфира и архива. */
    private fun player(mode: Mode, action: Action): Action {
        return when (mode) {
            Mode.LIVE_PLAYER, Mode.LIVE_PANEL, Mode.ARCHIVE -> action
            else -> Action.NONE
        }
    }

    /** Перелистывание только в постраничных списках. */
    private fun paging(mode: Mode, action: Action): Action {
        // LIVE_PANEL pages but LIVE_PLAYER does not, so PAGE_UP gives NONE over the bare player.
        return when (mode) {
            Mode.LIVE_PANEL, Mode.LIBRARY, Mode.SETTINGS, Mode.CHANNELS -> action
            else -> Action.NONE
        }
    }

    /** Цифры набирают номер канала или текст; в остальных режимах не обрабатываются. */
    private fun digitAction(mode: Mode): Action {
        return when (mode) {
            // CHANNELS and TEXT_INPUT accept digits, but LIVE_PANEL does not, even though it is a
            // live mode.
            Mode.LIVE_PLAYER, Mode.ARCHIVE, Mode.CHANNELS, Mode.TEXT_INPUT -> Action.DIGIT
            Mode.LIVE_PANEL, Mode.LIBRARY, Mode.VOD_PLAYER, Mode.SETTINGS, Mode.WIZARD -> Action.NONE
        }
    }

    /** Переключение каналов только в режимах эфира. */
    private fun channelStep(mode: Mode, action: Action): Action {
        // Uses the same modes as live, so channel up, down and last also work from the CHANNELS
        // list, which player excludes.
        return when (mode) {
            Mode.LIVE_PLAYER, Mode.LIVE_PANEL, Mode.ARCHIVE, Mode.CHANNELS -> action
            else -> Action.NONE
        }
    }

    /** В эфире доступны только воспроизведение и пауза; в архиве и VOD — весь транспорт. */
    private fun transport(mode: Mode, action: Action): Action {
        // For example, REWIND gives NONE in LIVE_PLAYER and REWIND in ARCHIVE; outside these four
        // modes, every transport key gives NONE.
        return when (mode) {
            Mode.LIVE_PLAYER, Mode.LIVE_PANEL -> when (action) {
                Action.PLAY_PAUSE, Action.PLAY, Action.PAUSE -> action
                else -> Action.NONE
            }

            Mode.ARCHIVE, Mode.VOD_PLAYER -> action
            else -> Action.NONE
        }
    }

    /**
     * The mode the caller passes to actionOf; each private filter above lists the modes in which
     * its actions pass.
     */
    enum class Mode {
        LIVE_PLAYER,
        LIVE_PANEL,
        ARCHIVE,
        CHANNELS,
        LIBRARY,
        VOD_PLAYER,
        SETTINGS,
        TEXT_INPUT,
        WIZARD
    }

    /**
     * INFO, GUIDE, RECENT, MENU, STATS, CAPTIONS and AUDIO_TRACK are mapped to an overlay by
     * RemoteOverlayPolicy.overlayOf; RemoteOverlayPolicy.resultOf gives Result.RUN for every other
     * value.
     */
    enum class Action {
        /** Клавиша не обрабатывается. */
        NONE,
        DIGIT,
        CHANNEL_UP,
        CHANNEL_DOWN,
        /** Возврат на предыдущий канал. */
        LAST_CHANNEL,
        INFO,
        /** Открыть оверлей каналов. */
        GUIDE,
        /** Меню плеера. */
        MENU,
        PLAY_PAUSE,
        PLAY,
        PAUSE,
        STOP,
        FAST_FORWARD,
        REWIND,
        NEXT,
        PREVIOUS,
        FAVORITE,
        RECENT,
        STATS,
        LIVE,
        SEARCH,
        CAPTIONS,
        AUDIO_TRACK,
        /** Открыть настройки. */
        SETTINGS,
        PAGE_UP,
        PAGE_DOWN,
        /** Громкость и отключение звука: обрабатывает система. */
        SYSTEM
    }
}
