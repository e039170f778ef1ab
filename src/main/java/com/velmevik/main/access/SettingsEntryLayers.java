package com.velmevik.main.access;

/**
 * Открытие настроек поверх снятых экранных слоёв.
 *
 * <p>Порядок: сначала {@code closeAll.run()}, потом {@code openSettings.run()}.</p>
 */
public final class SettingsEntryLayers {

    private SettingsEntryLayers() {}

    /**
     * Снимает экранные слои и открывает настройки.
     *
     * @param closeAll     снятие всех экранных слоёв, может быть {@code null}
     * @param openSettings открытие настроек, {@code null} — ничего не делает
     */
    public static void openOnEmptyScreen(Runnable closeAll, Runnable openSettings) {
        // A null openSettings returns before closeAll runs, so layers are only removed when
        // settings will actually open.
        if (openSettings == null) return;
        if (closeAll != null) closeAll.run();
        openSettings.run();
    }
}
