package com.velmevik.main.playlist

import android.database.sqlite.SQLiteDatabase
import com.velmevik.main.L
import com.velmevik.main.Project

/**
 * Обслуживает синтетический `legacy` внутри источникового барьера.
 *
 * Список имеет постоянный идентификатор; обновление выполняется через [refresh].
 */
public object SourceCollectionLegacy {

    /** Постоянный идентификатор синтетического legacy-списка в источниковом барьере. */
    public const val ID: String = "legacy"

    private const val TAG: String = "SourceCollectionLegacy"
    private const val LOCATOR: String = "legacy://inherited"

    /**
     * Возвращает каноническую синтетическую запись legacy.
     */
    @JvmStatic
    public fun record(): PlaylistSourceStore.Record =
        PlaylistSourceStore.Record(
            id = ID,
            kind = PlaylistSourceStore.Kind.LEGACY,
            locator = LOCATOR,
            label = "",
            enabled = true,
            position = 0,
            lastSuccessfulImportAt = 0L,
            lastError = PlaylistSourceStore.ImportError.NONE,
        )

    /**
     * Проверяет, что готовый резерв в [db] принадлежит legacy.
     */
    @JvmStatic
    public fun isReady(db: SQLiteDatabase): Boolean =
        try {
            SourceCollectionBootstrap.requireReady(db) == ID
        } catch (ex: IllegalStateException) {
            false
        }

    /**
     * Возвращает число действующих legacy-каналов.
     */
    @JvmStatic
    public fun presentCount(): Int = SourceLegacyRefresh.presentCount(database(), ID)

    /**
     * Применяет новую активную версию legacy внутри одной транзакции [SourceCollectionTransactions].
     */
    @JvmStatic
    public fun refresh(rows: List<SourceLegacyRefresh.Row>): Boolean {
        if (rows.isEmpty()) return false
        val db = database()
        return try {
            val outcome = SourceCollectionTransactions.run(db, record()) { legacyId ->
                SourceLegacyRefresh.apply(db, legacyId, rows)
            }
            if (outcome is SourceLegacyRefresh.Outcome.Refused) {
                L.log(TAG, "SourceCollectionLegacy.refresh(): Error! : refused = ${outcome.reason}", "Channels", 4)
            }
            outcome is SourceLegacyRefresh.Outcome.Applied
        } catch (failure: RuntimeException) {
            // Транзакция откатилась; в журнал попадает класс исключения.
            L.log(
                TAG,
                "SourceCollectionLegacy.refresh(): Error! : rolled back : ex = ${failure.javaClass.simpleName}",
                "Channels",
                4,
            )
            false
        }
    }

    private fun database(): SQLiteDatabase = Project.getProject().getDatabase().getDB()
}
