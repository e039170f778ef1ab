/*
 * Keeps one app-wide input mode (remote, touch or pointer) and a separate flag for the system
 * cursor, where the cursor can only be on in pointer mode. Non-mouse key events switch to remote
 * mode, and touch DOWN events switch to pointer or touch depending on the event's source. Every
 * change goes through setMode, which sets the arrow or hidden icon on the root view given to
 * setRoot and tells listeners only when the mode itself changes. Right mouse presses are tracked
 * as a gesture, and releasing one sends a synthetic BACK key pair.
 */
package com.velmevik.ui.pointer

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.View
import com.velmevik.main.L
import java.lang.ref.WeakReference

/**
 * Единый переключатель режимов ввода: пульт, касание и указатель.
 *
 * Отдельно от режима хранится видимость системного курсора: она включается
 * только для мыши/указателя и выключается касанием пальцем или клавиатурой.
 */
object AnyPlayer2Pointer {

    fun interface ModeListener {
        fun onPointerModeChanged(pointerMode: Boolean)
    }

    private const val TAG: String = "AnyPlayer2Pointer"

    private var pointerMode: Boolean = false
    private var cursorMode: Boolean = false
    /**
     * Source of the last event seen by noteTouch, kept so that onClickInput can later pick pointer
     * or touch mode without the event.
     */
    private var lastTouchFromPointer: Boolean = false
    private val listeners = ArrayList<ModeListener>()
    /**
     * Held weakly so this object does not keep a view alive; once the view is collected,
     * applyCursor does nothing.
     */
    private var rootRef: WeakReference<View>? = null
    private val hover = PointerInputPolicy.Hover()
    private val secondaryClick = PointerInputPolicy.SecondaryClick()

    @JvmStatic
    fun isPointerMode(): Boolean = pointerMode

    @JvmStatic
    fun isCursorVisible(): Boolean = cursorMode

    @JvmStatic
    fun addListener(listener: ModeListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: ModeListener) {
        listeners.remove(listener)
    }

    @JvmStatic
    fun setRoot(root: View?) {
        rootRef = root?.let { WeakReference(it) }
        // Applies the current cursor state to the new root right away, instead of waiting for the
        // next mode change.
        applyCursor()
    }

    /** Клавиатурное событие не от мыши возвращает режим пульта. */
    @JvmStatic
    fun onKeyEvent(event: KeyEvent) {
        if (isFromMouse(event.source)) return
        setMode(pointer = false)
    }

    @JvmStatic
    fun onPointerEvent() = setMode(pointer = true, cursor = true)

    @JvmStatic
    fun onTouchEvent() = setMode(pointer = true, cursor = false)

    @JvmStatic
    fun noteTouch(event: MotionEvent?) {
        if (event == null) return
        lastTouchFromPointer = isFromMouse(event.source)
        // The source is recorded for every action, but the mode changes only on ACTION_DOWN, so
        // MOVE and UP events do not switch modes.
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return
        if (lastTouchFromPointer) onPointerEvent() else onTouchEvent()
    }

    /** Выбирает режим по источнику последнего запомненного касания. */
    @JvmStatic
    fun onClickInput() {
        if (lastTouchFromPointer) onPointerEvent() else onTouchEvent()
    }

    @JvmStatic
    fun isPointerEvent(event: MotionEvent) = isFromMouse(event.source)

    /** Истина, только если указатель действительно сдвинулся. */
    @JvmStatic
    fun hasMoved(event: MotionEvent): Boolean = hover.moved(event.eventTime, event.rawX, event.rawY)

    /**
     * Обработка правого нажатия мыши. Нажатие и отпускание обрабатываются
     * парно. Возвращаемое значение сигнализирует, что дальше событие не должно
     * попасть в обычный обработчик.
     */
    @JvmStatic
    fun consumeSecondaryClick(window: View?, event: MotionEvent): Boolean {
        // Returns before updating the gesture state, so events without a window or from non-mouse
        // sources leave the right-press tracking unchanged.
        if (window == null || !isPointerEvent(event)) return false
        val result = secondaryClick.event(
            action = event.actionMasked,
            secondaryPressed = (event.buttonState and MotionEvent.BUTTON_SECONDARY) != 0,
        )
        if (event.actionMasked == MotionEvent.ACTION_DOWN && result == PointerInputPolicy.SecondaryResult.CAPTURE) {
            onPointerEvent()
        }
        if (result == PointerInputPolicy.SecondaryResult.BACK) sendBack(window)
        // Both CAPTURE and BACK consume the event. Example: a right-press DOWN gives CAPTURE,
        // pointer mode and true; its UP gives BACK, sends BACK and returns true; a left-button
        // DOWN gives IGNORE and returns false.
        return result != PointerInputPolicy.SecondaryResult.IGNORE
    }

    private fun sendBack(root: View) {
        val view = root.rootView ?: return
        val now = SystemClock.uptimeMillis()
        L.log(TAG, "sendBack(): правый щелчок -> KEYCODE_BACK", "Pointer", false)
        // Sends DOWN and then UP with the same timestamp to the top view, so the BACK behaves like
        // one full key press.
        intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
            view.dispatchKeyEvent(
                KeyEvent(
                    now,
                    now,
                    action,
                    KeyEvent.KEYCODE_BACK,
                    0,
                    0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD,
                    0,
                    0,
                    InputDevice.SOURCE_MOUSE,
                )
            )
        }
    }

    private fun isFromMouse(source: Int): Boolean =
        (source and InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE ||
            (source and InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE

    private fun setMode(pointer: Boolean, cursor: Boolean = false) {
        val previousCursor = cursorMode
        // The cursor needs both flags, so setMode(pointer = true) with the default cursor value
        // gives touch mode with the cursor hidden.
        cursorMode = pointer && cursor
        // Going from touch to pointer keeps pointerMode true, so only the cursor icon is updated
        // and listeners are not called.
        if (pointerMode == pointer) {
            if (previousCursor != cursorMode) {
                applyCursor()
                L.log(TAG, "setMode(): курсор ${if (cursorMode) "показан" else "убран"}", "Pointer", false)
            }
            return
        }
        pointerMode = pointer
        applyCursor()
        L.log(
            TAG,
            "setMode(): ${
                if (!pointer) {
                    "пульт"
                } else if (cursorMode) {
                    "указатель"
                } else {
                    "касание"
                }
            }",
            "Pointer",
            false,
        )
        // Iterates over a copy, so a listener can add or remove listeners from inside its
        // callback.
        listeners.toList().forEach { it.onPointerModeChanged(pointer) }
    }

    /** Ставит системный курсор на сохранённый корневой View. */
    @JvmStatic
    fun applyCursor() {
        // Setting the pointer icon on a view needs API 24 (N), so older systems keep their default
        // cursor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        val view = rootRef?.get() ?: return
        val ctx: Context = view.context ?: return
        val type =
            if (cursorMode) PointerIcon.TYPE_ARROW
            else PointerIcon.TYPE_NULL
        view.pointerIcon = PointerIcon.getSystemIcon(ctx, type)
    }
}
