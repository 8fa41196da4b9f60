/*
 * Room database over the project, layer and source tables at schema version 4, with both JSON
 * converters registered. It can also start a background merge of layer and source rows into
 * projects.
 */
package domain.cache.db.model

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import kotlin.concurrent.thread

@Database(
    entities = [ProjectEntity::class, LayerEntity::class, SourceEntity::class],
    version = 4
)
@TypeConverters(
    ProjectJsonConverter::class,
    LayerJsonConverter::class
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun projectDao(): ProjectDao
    abstract fun itemDao(): LayerDao
    abstract fun layerDao(): SourceDao
    /**
     * Returns this database at once, while the merge is still running on its own thread, so
     * callers cannot assume it has finished.
     */
    fun applyLayerAndSourceMigration() = apply {
        // Runs the migration on a background thread inside a single transaction
        thread {
            runInTransaction(ProjectSyncTask(this))
        }
    }
}
