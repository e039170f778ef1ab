package com.velmevik.main.autoupdate;

/**
 * Решение о показе уведомления об обновлении.
 *
 * <p>Правило: уже показанное уведомление обновляется на месте, а убирается
 * только при завершении обновления. Чистая логика без Android зависимостей.</p>
 */
public final class UpdateNotificationPolicy {

    /** Что сделать с уведомлением на текущем шаге обновления. */
    public enum Action {

        /** уведомления ещё нет — показать новое */
        SHOW,

        /** уведомление уже на экране — обновить на месте */
        UPDATE,

        /** обновление завершено — убрать уведомление */
        CANCEL,

        /** показывать нечего (загрузка не активна) */
        IGNORE
    }

    private UpdateNotificationPolicy() {
    }

    /**
     * @param alreadyShown   уведомление уже висит в шторке
     * @param downloadActive активен прогресс скачивания
     * @param finished       обновление завершено
     */
    public static Action decide(boolean alreadyShown, boolean downloadActive, boolean finished) {
        // Finished is checked first, so the notification is cancelled even if the download flag is
        // still set.
        if (finished) {
            return Action.CANCEL;
        }
        if (!downloadActive) {
            return Action.IGNORE;
        }
        return alreadyShown ? Action.UPDATE : Action.SHOW;
    }

    /**
     * Процент прогресса: 0, пока общий размер неизвестен, иначе в зажиме 0..100.
     */
    public static int progressPercent(long downloadedBytes, long totalBytes) {
        // This guards against division by zero when the total size is unknown or invalid.
        if (totalBytes <= 0L) {
            return 0;
        }
        // For example, 512 of 2048 bytes gives 25. More bytes than the total clamp to 100, and
        // negative values clamp to 0.
        long percent = downloadedBytes * 100L / totalBytes;
        return (int) Math.max(0L, Math.min(100L, percent));
    }
}
