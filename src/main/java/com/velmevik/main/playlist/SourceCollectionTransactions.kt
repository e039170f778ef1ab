package com.velmevik.main.playlist

import android.database.sqlite.SQLiteDatabase
import com.velmevik.main.channellists.ChannelListsRepository
import com.velmevik.main.reminders.ReminderStore

/**
 * Точка порядка для полного коллекционного обновления.
 *
 * Сначала берётся внешний срез в памяти, затем SQLite-транзакция от инициализации
 * до выполнения действия.
 */
public object SourceCollectionTransactions {
    /**
     * Выполняет [action] в границах одной SQLite-транзакции внутри in-memory history barrier.
     */
    public fun <T> run(
        db: SQLiteDatabase,
        inheritedSource: PlaylistSourceStore.Record,
        action: (legacyId: String) -> T,
    ): T {
        check(!db.inTransaction()) { "source history barrier must precede SQLite transaction" }
        return ChannelListsRepository.withHistoricalSnapshot { channelListDocuments ->
            ReminderStore.withRawHistory { remindersRaw ->
                val externalIds = SourceExternalHistory.read(channelListDocuments, remindersRaw)
                db.beginTransaction()
                try {
                    SourceCollectionBootstrap.initialize(db, inheritedSource, externalIds)
                    val legacyId = SourceCollectionBootstrap.requireReady(db)
                    val catalog = SourceCatalogSnapshot.read(db)
                    // Резервируются только исторические id, которые каталог относит к legacy-каналам.
                    val reservedIds = SourceHistoricalIds.read(db, externalIds).filter(catalog::isLegacyChannel)
                    SourceChannelStore(db).reserveExisting(legacyId, reservedIds)

                    val result = action(legacyId)
                    db.setTransactionSuccessful()
                    result
                } finally {
                    db.endTransaction()
                }
            }
        }
    }
}
