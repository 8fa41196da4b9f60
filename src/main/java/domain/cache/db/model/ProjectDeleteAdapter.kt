/*
 * Supplies the reusable compiled statement that deletes one project row by id, with the id bound
 * at index 1 by ProjectDaoImpl.deleteById.
 */
package domain.cache.db.model

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

class ProjectDeleteAdapter(
    database: RoomDatabase
) : SharedSQLiteStatement(database) {

    override fun createQuery(): String {
        return "DELETE FROM projects WHERE id == ?"
    }

}
