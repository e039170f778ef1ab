package com.velmevik.ui.activities.main.dialogs

/**
 * Единые правила кнопок для диалогов: набор кнопок, индекс кнопки с фокусом
 * и действие кнопки назад.
 */
object DialogButtonsPolicy {

    enum class Dialog {
        APP_UPDATE, ARCHIVE_START, EDITOR_EXIT, LOGOUT, NO_INTERNET,
        SUBSCRIPTION_END, WRONG, WRONG_OTT_ID, WRONG_TIME
    }

    enum class State {
        DEFAULT,
        UPDATE_OFFER_LATER,
        UPDATE_OFFER_CANCEL,
        UPDATE_DOWNGRADE,
        UPDATE_INSTALLED,
        UPDATE_MIN_SDK,
        UPDATE_NOT_SHOW,
        UPDATE_PROCESSING,
        SUBSCRIPTION_DEALER
    }

    enum class Action {
        UPDATE, LATER, CANCEL, CLOSE, CLOSE_APP, NOT_SHOW,
        WATCH_FIRST, WATCH_LIVE, SAVE, DISCARD, STAY,
        YES, NO, RETRY, FIX, DISMISS
    }

    data class Rule(
        val buttons: List<Action>,
        val initialIndex: Int,
        val back: Action
    )

    /**
     * Вычислить правило кнопок для диалога и состояния, к которому относится диалог.
     *
     * @param dialog Какой диалог открываем.
     * @param state Состояние конкретного диалога, если диалог меняется в зависимости от
     *   текущих данных приложения.
     * @return Список кнопок, индекс кнопки с фокусом и действие кнопки назад.
     */
    fun resolve(dialog: Dialog, state: State = State.DEFAULT): Rule = when (dialog) {
        /**
         * Only the states listed here are accepted; DEFAULT or SUBSCRIPTION_DEALER throws
         * IllegalStateException via error(). Other dialogs ignore state, except SUBSCRIPTION_END.
         */
        Dialog.APP_UPDATE -> when (state) {
            State.UPDATE_OFFER_LATER -> rule(Action.UPDATE, Action.LATER)
            State.UPDATE_OFFER_CANCEL,
            State.UPDATE_DOWNGRADE -> rule(Action.UPDATE, Action.CANCEL)
            State.UPDATE_INSTALLED,
            State.UPDATE_MIN_SDK -> single(Action.CLOSE)
            State.UPDATE_NOT_SHOW -> rule(Action.NOT_SHOW, Action.CLOSE)
            // No buttons at all; index 0 points into an empty list, and back only dismisses.
            State.UPDATE_PROCESSING -> Rule(emptyList(), 0, Action.DISMISS)
            else -> error("Unsupported update dialog state: $state")
        }

        Dialog.NO_INTERNET -> rule(Action.RETRY, Action.CANCEL)
        Dialog.WRONG_OTT_ID -> rule(Action.RETRY, Action.CLOSE_APP)
        Dialog.LOGOUT -> rule(Action.YES, Action.NO)
        Dialog.SUBSCRIPTION_END -> single(
            if (state == State.SUBSCRIPTION_DEALER) Action.CANCEL else Action.CLOSE
        )

        /**
         * Built by hand because back is DISMISS, not the last button; focus 1 is the same as
         * rule() would give for two buttons.
         */
        Dialog.ARCHIVE_START -> Rule(
            listOf(Action.WATCH_FIRST, Action.WATCH_LIVE),
            initialIndex = 1,
            back = Action.DISMISS
        )

        Dialog.EDITOR_EXIT -> rule(Action.SAVE, Action.DISCARD, Action.STAY)
        Dialog.WRONG_TIME -> rule(Action.FIX, Action.CANCEL)
        Dialog.WRONG -> single(Action.CLOSE)
    }

    /**
     * Порядок обхода ряда кнопок: от последней к первой.
     */
    fun rowOrder(count: Int): List<Int> = (count - 1 downTo 0).toList()

    /**
     * One button: it gets focus and back triggers the same action.
     */
    private fun single(action: Action) = Rule(listOf(action), initialIndex = 0, back = action)

    /**
     * Focus and back go to the last action, e.g. rule(YES, NO) gives index 1 and back NO. Needs at
     * least one action, since last() throws on an empty array.
     */
    private fun rule(vararg actions: Action) =
        Rule(actions.toList(), initialIndex = actions.lastIndex, back = actions.last())
}
