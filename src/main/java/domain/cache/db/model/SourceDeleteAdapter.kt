package domain.cache.db.model

import androidx.room.RoomDatabase
import androidx.room.t

/**
 * Its statement has no WHERE clause, so running it empties the whole `sources` table.
 */
class SourceDeleteAdapter(
    database: RoomDatabase
) : t(database) {

    override fun c(): String {
        return "DELETE FROM sources"
    }

}
