package com.velmevik.ui.pointer

import com.velmevik.main.dto.KbDigitItem

/**
 * Привязывает кнопки‑цифры PIN‑клавиатуры к [AnyPlayer2PointerBridge].
 * Первые два символа ключа кнопки — номер столбца и номер строки.
 */
object AnyPlayer2PinKeyboard {

    fun interface KeyAction {
        fun run(column: Int, line: Int)
    }

    @JvmStatic
    fun bind(
        bridge: AnyPlayer2PointerBridge,
        keys: List<KbDigitItem>,
        onHover: KeyAction,
        onPress: KeyAction,
    ) {
        for (item in keys) {
            val column = item.key[0].code - '0'.code
            val line = item.key[1].code - '0'.code
            bridge.bind(
                item.view,
                { onHover.run(column, line) },
                { onPress.run(column, line) },
            )
        }
    }
}
