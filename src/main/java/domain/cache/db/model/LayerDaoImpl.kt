/*
 * Implements SourceDao directly over the layers table. One method reads a project's rows and turns
 * each json column into LayerInfo through the database's LayerJsonConverter. The other clears the
 * table with a reused delete statement inside a transaction.
 */
package domain.cache.db.model

import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import java.util.concurrent.atomic.AtomicBoolean

class LayerDaoImpl(
    private val database: RoomDatabase
) : SourceDao {
    private val deleteQuery = LayerDeleteQuery(database)

    init {
        AtomicBoolean(false)
        AtomicBoolean(false)
        AtomicBoolean(false)
    }

    /**
     * A null projectId is bound as SQL NULL, and project_id == NULL is never true, so that call
     * returns an empty list.
     */
    override fun getSourcesForProject(projectId: String?): List<LayerEntity> {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM layers WHERE project_id == ?", 1)
        if (projectId == null) {
            query.bindNull(1)
        } else {
            query.bindString(1, projectId)
        }
        database.assertNotSuspendingTransaction()
        val cursor = database.query(query)
        try {
            val idIndex = getColumnIndexOrThrow(cursor, "id")
            val projectIdIndex = getColumnIndexOrThrow(cursor, "project_id")
            val jsonIndex = getColumnIndexOrThrow(cursor, "json")
            // Sized to the cursor's row count, so the list does not grow while rows are added.
            val result = ArrayList<LayerEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val id = if (cursor.isNull(idIndex)) null else cursor.getString(idIndex)
                val projectId = if (cursor.isNull(projectIdIndex)) null else cursor.getString(projectIdIndex)
                val json = if (cursor.isNull(jsonIndex)) null else cursor.getString(jsonIndex)
                // A row with a null column or unparsable json throws here or on the next line,
                // which ends the whole read instead of skipping that row.
                val data = getLayerConverter()!!.toLayerInfo(json!!)
                result.add(LayerEntity(id!!, projectId!!, data))
            }
            return result
        } finally {
            cursor.close()
            query.release()
        }
    }

    override fun deleteAll() {
        database.assertNotSuspendingTransaction()
        // The statement is borrowed from deleteQuery and handed back in finally, after the
        // transaction has ended.
        val statement = deleteQuery.acquire()
        database.beginTransaction()
        try {
            statement.executeUpdateDelete()
            // If this line is not reached, endTransaction rolls the delete back.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
            deleteQuery.release(statement)
        }
    }

    private var converter: LayerJsonConverter? = null

    /**
     * Synchronized so that concurrent first calls do not race on the cached converter field.
     */
    @Synchronized
    private fun getLayerConverter(): LayerJsonConverter? = converter ?: database
        .getTypeConverter(LayerJsonConverter::class.java)
        .also { converter = it }
}
