package domain.cache.db.model

import androidx.room.RoomDatabase
import androidx.room.t

/**
 * Supplies the statement for deleting a single project. Its one parameter is the project id.
 */
class ProjectDeleteAdapter(
    database: RoomDatabase
) : t(database) {

    override fun c(): String {
        return "DELETE FROM projects WHERE id == ?"
    }

}
