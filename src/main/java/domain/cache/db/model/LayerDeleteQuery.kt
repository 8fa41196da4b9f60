package domain.cache.db.model

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

/**
 * Shared Room statement that deletes every row of the layers table.
 */
class LayerDeleteQuery(db: RoomDatabase) : SharedSQLiteStatement(db) {
    override fun createQuery(): String = "DELETE FROM layers"
}
