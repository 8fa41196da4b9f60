/*
 * Supplies the reusable compiled statement that empties the whole sources table for
 * SourceDaoImpl.deleteAll; it binds no arguments.
 */
package domain.cache.db.model

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

class SourceDeleteAdapter(
    database: RoomDatabase
) : SharedSQLiteStatement(database) {

    override fun createQuery(): String {
        return "DELETE FROM sources"
    }

}
