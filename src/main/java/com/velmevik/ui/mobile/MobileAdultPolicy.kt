package com.velmevik.ui.mobile

import com.velmevik.R
import com.velmevik.main.setup.AdultCodeForm
import com.velmevik.main.setup.AdultSetupState

/**
 * Чистая политика экрана «Взрослый контент».
 *
 * Клавиатура ([keys]) берётся из общего [com.velmevik.main.setup.AdultCodeForm], а набор
 * [AdultSetupState.Action] ([actions]) — из [AdultSetupState] по состоянию блокировки.
 */
object MobileAdultPolicy {

    /** `label → value`-пары summary-блока. */
    @JvmStatic
    val rules: List<Pair<Int, Int>> = listOf(
        R.string.anyplayer2_setup_adult_live_label to R.string.anyplayer2_setup_adult_live_value,
        R.string.anyplayer2_setup_adult_search_label to R.string.anyplayer2_setup_adult_search_value,
        R.string.anyplayer2_setup_adult_open_label to R.string.anyplayer2_setup_adult_open_value,
    )

    /** Кнопки клавиатуры из общего [AdultCodeForm]. */
    @JvmStatic
    val keys: List<AdultCodeForm.Key> = AdultCodeForm.KEYS

    // Размеры элементов экрана и PIN-листа в dp.
    val ACTION_H_DP = 48
    val ACTION_TOP_GAP_DP = 16
    val NOTE_GAP_DP = 4
    val BLOCK_GAP_DP = 21
    val RULE_H_DP = 36
    val KEY_W_DP = 104
    val KEY_H_DP = 52
    /**
     * Step is key size plus a 12 dp gap: 104 + 12 = 116 across, 52 + 12 = 64 down.
     */
    val KEY_STEP_X_DP = 116
    val KEY_STEP_Y_DP = 64
    val PIP_SIZE_DP = 14
    val PIP_GAP_DP = 8

    /** Доступные действия для текущего состояния блокировки. */
    @JvmStatic
    fun actions(locked: Boolean): List<AdultSetupState.Action> = AdultSetupState.availableActions(locked)

    /**
     * Exhaustive when with no else: a new Action fails to compile until it gets a title here and a
     * note below.
     */
    @JvmStatic
    fun actionTitle(action: AdultSetupState.Action): Int = when (action) {
        AdultSetupState.Action.LOCK_WITH_PIN -> R.string.anyplayer2_setup_adult_lock
        AdultSetupState.Action.LEAVE_OPEN -> R.string.anyplayer2_setup_adult_skip
        AdultSetupState.Action.CHANGE_PIN -> R.string.anyplayer2_setup_adult_change
        AdultSetupState.Action.REMOVE_LOCK -> R.string.anyplayer2_setup_adult_unlock
    }

    /**
     * Note strings pair with the titles above, one per Action.
     */
    @JvmStatic
    fun actionNote(action: AdultSetupState.Action): Int = when (action) {
        AdultSetupState.Action.LOCK_WITH_PIN -> R.string.anyplayer2_setup_adult_lock_sub
        AdultSetupState.Action.LEAVE_OPEN -> R.string.anyplayer2_setup_adult_open_sub
        AdultSetupState.Action.CHANGE_PIN -> R.string.anyplayer2_setup_adult_change_sub
        AdultSetupState.Action.REMOVE_LOCK -> R.string.anyplayer2_setup_adult_unlock_sub
    }

    /** Summary-блок показывается только пока блокировка не настроена (unlocked-путь). */
    @JvmStatic
    fun showsRules(locked: Boolean): Boolean = !locked

    /** Заметка о блокировке — в locked-состоянии вместо rules-блока. */
    @JvmStatic
    fun showsLockedNote(locked: Boolean): Boolean = locked

    /**
     * Delegated to AdultSetupState rather than decided here.
     */
    @JvmStatic
    fun showsContinue(locked: Boolean): Boolean = AdultSetupState.showsContinue(locked)

    // ---- PIN-лист ---------------------------------------------------------------------

    /**
     * Стартовая стадия PIN-листа для [action] из PIN-статуса: `lock-with-PIN` без PIN
     * стартует с CREATE, CHANGE_PIN и REMOVE_LOCK — с VERIFY.
     *
     * `null`, когда PIN-лист не нужен: `leave-open` или `lock-with-PIN` при уже заданном PIN.
     */
    @JvmStatic
    fun sheetStage(action: AdultSetupState.Action, hasPin: Boolean): AdultCodeForm.Stage? = when (action) {
        // An existing PIN means locking needs no code entry, so no sheet opens.
        AdultSetupState.Action.LOCK_WITH_PIN -> if (hasPin) null else AdultCodeForm.Stage.CREATE
        AdultSetupState.Action.LEAVE_OPEN -> null
        // Both ask for the current PIN first; afterVerify decides whether CREATE follows.
        AdultSetupState.Action.CHANGE_PIN, AdultSetupState.Action.REMOVE_LOCK -> AdultCodeForm.Stage.VERIFY
    }

    /**
     * Куда переходит PIN-лист после успешного VERIFY для [action]. Только CHANGE_PIN переходит в
     * CREATE за новым кодом; для остальных действий возвращается `null`.
     */
    @JvmStatic
    fun afterVerify(action: AdultSetupState.Action): AdultCodeForm.Stage? =
        if (action == AdultSetupState.Action.CHANGE_PIN) AdultCodeForm.Stage.CREATE else null

    /** Lead-строка PIN-листа для [stage] в [action]. Верификационный lead различается для CHANGE_PIN. */
    @JvmStatic
    @JvmOverloads
    fun codeLead(stage: AdultCodeForm.Stage, action: AdultSetupState.Action? = null): Int = when (stage) {
        AdultCodeForm.Stage.CREATE -> R.string.anyplayer2_setup_adult_code_lead
        AdultCodeForm.Stage.REPEAT -> R.string.anyplayer2_setup_adult_repeat_lead
        // With the default null action, VERIFY falls back to the general verify lead; only
        // CHANGE_PIN gets its own.
        AdultCodeForm.Stage.VERIFY -> if (action == AdultSetupState.Action.CHANGE_PIN) {
            R.string.anyplayer2_mobile_adult_change_lead
        } else {
            R.string.anyplayer2_setup_adult_verify_lead
        }
    }

    /**
     * Строка статуса/подсказки PIN-листа. Несовпадение при VERIFY даёт строку о неверном коде,
     * в остальных стадиях — строку о несовпадении; без несовпадения показывается подсказка.
     */
    @JvmStatic
    fun codeStatus(stage: AdultCodeForm.Stage, mismatch: Boolean): Int = when {
        // Must stay before the plain mismatch branch; swapped, a wrong code at VERIFY would show
        // the repeat-mismatch text.
        mismatch && stage == AdultCodeForm.Stage.VERIFY -> R.string.anyplayer2_setup_adult_verify_wrong
        mismatch -> R.string.anyplayer2_setup_adult_repeat_mismatch
        else -> R.string.anyplayer2_mobile_adult_code_hint
    }

    /**
     * Error styling follows the mismatch flag alone, whatever the stage.
     */
    @JvmStatic
    fun statusIsError(mismatch: Boolean): Boolean = mismatch
}
