/*
 * Turns a touch into a gesture from its travel in dp, then maps the gesture and the touched area
 * to an action that the caller carries out. onFinger and onFingers chain gestureOf into the two
 * resolve overloads. The device-aware overload defers to the basic one for every non-tablet kind.
 * No state is kept, so calls may come in any order. Along these chains gestureOf yields only TAP
 * or a swipe, so double tap, long press and edge swipe come only from callers that pass them in
 * directly.
 */
package com.velmevik.ui.mobile

import kotlin.math.abs

/**
 * 播放器触控判读：把手势与触控区域映射为 [Action]，不直接操作 View。
 */
object PlayerTouchPolicy {

    /** 触控所在区域。 */
    enum class Target {
        /** 视频内容区。 */
        VIDEO,
        /** 覆盖在视频上的控件层。 */
        CHROME
    }

    /** 判读后的意图；由调用方执行。 */
    enum class Action {
        /** 无动作。 */
        NONE,
        /** 显示/隐藏控件层。 */
        TOGGLE_CHROME,
        /** 隐藏控件层。 */
        HIDE_CHROME,
        /** 打开频道面板。 */
        CHANNELS,
        /** 打开全部频道面板。 */
        ALL_CHANNELS,
        /** 打开操作面板。 */
        ACTIONS
    }

    /** 手势种类。 */
    enum class Gesture { TAP, DOUBLE_TAP, LONG_PRESS, SWIPE_LEFT, SWIPE_RIGHT, SWIPE_UP, SWIPE_DOWN, EDGE_SWIPE }

    /** 位移小于此值（dp）视为点击。 */
    const val MIN_TRAVEL_DP = 40f

    /**
     * 由单指位移判读手势：两个方向位移都小于 [MIN_TRAVEL_DP] 时为 [Gesture.TAP]，
     * 否则按位移较大的轴取滑动方向。
     */
    @JvmStatic
    fun gestureOf(travelXDp: Float, travelYDp: Float): Gesture {
        // The threshold is inclusive: exactly 40dp on one axis already counts as travel.
        val horiz = abs(travelXDp) >= MIN_TRAVEL_DP
        val vert = abs(travelYDp) >= MIN_TRAVEL_DP
        if (!horiz && !vert) return Gesture.TAP
        // 水平位移不小于垂直位移时按左右判读，否则按上下判读。
        return if (abs(travelXDp) >= abs(travelYDp)) {
            // Ties go horizontal: travel (-50, 50) gives SWIPE_LEFT.
            if (travelXDp > 0) Gesture.SWIPE_RIGHT else Gesture.SWIPE_LEFT
        } else {
            // The larger axis is at least 40 here, so its sign is never zero; (10, -60) gives
            // SWIPE_UP.
            if (travelYDp > 0) Gesture.SWIPE_DOWN else Gesture.SWIPE_UP
        }
    }

    /**
     * 判读：[Gesture] + [Target] → [Action]。
     * 视频区：点击切换控件层，上下滑打开频道面板；控件层：下滑隐藏控件层；其余无动作。
     */
    @JvmStatic
    fun resolve(gesture: Gesture, target: Target): Action = when (target) {
        Target.VIDEO -> when (gesture) {
            Gesture.TAP -> Action.TOGGLE_CHROME
            Gesture.SWIPE_UP, Gesture.SWIPE_DOWN -> Action.CHANNELS
            else -> Action.NONE
        }
        Target.CHROME -> when (gesture) {
            Gesture.SWIPE_DOWN -> Action.HIDE_CHROME
            else -> Action.NONE
        }
    }

    /**
     * 按设备类型判读：非平板同 [resolve]；平板上两指及以上无动作，
     * 单指时视频区点击打开操作面板，上下滑打开全部频道面板；控件层下滑隐藏控件层。
     */
    @JvmStatic
    fun resolve(
        kind: DeviceClass.Kind,
        gesture: Gesture,
        target: Target,
        chromeOpen: Boolean,
        fingers: Int,
    ): Action {
        // Phones and every other non-tablet kind ignore chromeOpen and fingers.
        if (kind != DeviceClass.Kind.TABLET) {
            return resolve(gesture, target)
        }
        // This check comes before the target, so a two-finger swipe down on the chrome gives NONE
        // instead of HIDE_CHROME.
        if (fingers >= TWO_FINGERS) return Action.NONE
        return when (target) {
            // A tablet tap opens the action panel instead of toggling the chrome.
            Target.VIDEO -> when (gesture) {
                Gesture.TAP -> Action.ACTIONS
                Gesture.SWIPE_UP, Gesture.SWIPE_DOWN -> Action.ALL_CHANNELS
                else -> Action.NONE
            }
            Target.CHROME -> when (gesture) {
                Gesture.SWIPE_DOWN -> Action.HIDE_CHROME
                else -> Action.NONE
            }
        }
    }

    /** 由单指位移直接判读 [Action]。 */
    @JvmStatic
    fun onFinger(travelXDp: Float, travelYDp: Float, target: Target): Action =
        resolve(gestureOf(travelXDp, travelYDp), target)

    /** 由位移、设备类型与手指数判读 [Action]。 */
    @JvmStatic
    fun onFingers(
        kind: DeviceClass.Kind,
        travelXDp: Float,
        travelYDp: Float,
        target: Target,
        chromeOpen: Boolean,
        fingers: Int,
    ): Action = resolve(kind, gestureOf(travelXDp, travelYDp), target, chromeOpen, fingers)

    /** 页面控件层未显示时才切换控件层。 */
    @JvmStatic
    fun togglesChrome(pageChrome: Boolean): Boolean = !pageChrome

    /** 平板上达到此手指数时不做判读。 */
    const val TWO_FINGERS = 2

}
