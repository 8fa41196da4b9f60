/*
 * Reads and clears rows of the sources table, each holding an id, a project_id and a
 * JSON-serialized SourceInfo. getLayersForProject queries synchronously on the calling thread and
 * maps each row into a SourceEntity, parsing the JSON through the SourceJsonConverter that
 * getConverter looks up once and caches. deleteAll runs the shared statement from
 * SourceDeleteAdapter inside a transaction and releases it afterwards.
 */
package domain.cache.db.model

import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import domain.model.SourceInfo
import java.util.concurrent.atomic.AtomicBoolean

class SourceDaoImpl(
    val database: RoomDatabase
) : LayerDao {

    init {
        AtomicBoolean(false)
        AtomicBoolean(false)
        AtomicBoolean(false)
    }

    val deleteAdapter: SourceDeleteAdapter

    var jsonConverter: SourceJsonConverter? = null

    init {
        this.deleteAdapter = SourceDeleteAdapter(database)
    }

    /**
     * Returns every source whose project_id equals the argument, in cursor order; an unknown
     * project id gives an empty list.
     */
    override fun getLayersForProject(projectId: String): List<SourceEntity> {
        val _statement = RoomSQLiteQuery.acquire("SELECT * FROM sources WHERE project_id == ?", 1)
        val _argIndex = 1
        if (projectId == null)
            _statement.bindNull(_argIndex)
        else
            _statement.bindString(_argIndex, projectId)

        this.database.assertNotMainThread()
        val _cursor = this.database.query(_statement)
        try {
            val _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id")
            val _cursorIndexOfProjectId = getColumnIndexOrThrow(_cursor, "project_id")
            val _cursorIndexOfJson = getColumnIndexOrThrow(_cursor, "json")
            val _result = ArrayList<SourceEntity>(_cursor.getCount())
            while (_cursor.moveToNext()) {
                val _tmpId: String?
                _tmpId = if (_cursor.isNull(_cursorIndexOfId)) null else _cursor.getString(_cursorIndexOfId)
                val _tmpProjectId: String?
                _tmpProjectId = if (_cursor.isNull(_cursorIndexOfProjectId)) null else _cursor.getString(_cursorIndexOfProjectId)
                val _tmpRawJson: String?
                if (_cursor.isNull(_cursorIndexOfJson)) {
                    _tmpRawJson = null
                } else {
                    _tmpRawJson = _cursor.getString(_cursorIndexOfJson)
                }
                // A null json column, or JSON that parseSource rejects and turns into null, throws
                // NullPointerException here and aborts the whole list, not just that row.
                val _tmpData: SourceInfo = getConverter().parseSource(_tmpRawJson!!)!!
                // The project_id column is stored in SourceEntity.groupId; a null id or project_id
                // also throws at its !!.
                _result.add(SourceEntity(_tmpId!!, _tmpProjectId!!, _tmpData))
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    /**
     * Deletes every source row for every project, not only one project's; the delete commits only
     * if executeUpdateDelete returns normally.
     */
    override fun deleteAll() {
        this.database.assertNotMainThread()
        val _stmt = this.deleteAdapter.acquire()
        this.database.beginTransaction()
        try {
            _stmt.executeUpdateDelete()
            this.database.setTransactionSuccessful()
        } finally {
            this.database.endTransaction()
            this.deleteAdapter.release(_stmt)
        }
    }

    /**
     * Synchronized lookup of the database's SourceJsonConverter, cached in jsonConverter so later
     * rows and calls reuse it.
     */
    @Synchronized
    fun getConverter(): SourceJsonConverter {
        if (this.jsonConverter == null) {
            this.jsonConverter = this.database.getTypeConverter(SourceJsonConverter::class.java)
        }
        return this.jsonConverter!!
    }
}
