/*
 * Stores and reads project rows in the Room table projects, where each row holds an id and a
 * JSON-serialized ProjectInfo. Writes go through insertAdapter, an INSERT OR REPLACE statement, so
 * insert and update both overwrite a conflicting row, while deleteById uses the shared statement
 * from ProjectDeleteAdapter. Reads come in three shapes: Flows from CoroutinesRoom.createFlow that
 * re-query whenever projects is invalidated, suspend calls through CoroutinesRoom.execute, and one
 * blocking call. Every path that turns an entity into JSON or back goes through getConverter,
 * which looks up the database's ProjectJsonConverter once and caches it.
 */
package domain.cache.db.model

import android.os.CancellationSignal
import androidx.room.RoomDatabase
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.db.SupportSQLiteStatement
import domain.model.ProjectInfo
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow

/**
 * Each read finds columns by name with getColumnIndexOrThrow, so a result without an id or json
 * column throws IllegalArgumentException before any row is mapped.
 */
class ProjectDaoImpl(
    val database: RoomDatabase
) : ProjectDao {

    /**
     * Holds the converter after the first getConverter call and stays null until then, so code
     * should read it only through getConverter.
     */
    var jsonConverter: ProjectJsonConverter? = null

    /**
     * Shared compiled insert statement whose bind order must match the column list in createQuery:
     * index 1 is id, index 2 is json.
     */
    val insertAdapter: EntityInsertionAdapter<ProjectEntity>

    /**
     * Reusable DELETE-by-id statement; each acquire must be paired with a release, as deleteById
     * does in its finally block.
     */
    val deleteAdapter: ProjectDeleteAdapter

    init {
        this.insertAdapter = object : EntityInsertionAdapter<ProjectEntity>(database) {
            override fun bind(statement: SupportSQLiteStatement, value: ProjectEntity) {
                val _tmpId = value.id
                if (_tmpId == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindString(1, _tmpId)
                }
                // The ProjectInfo is serialized with the converter's Gson, so ProjectEntity("p1",
                // info) becomes a row with id "p1" and json equal to gson.toJson(info); reads turn
                // it back with parseProject.
                val _tmpJson = getConverter().gson.toJson(value.data)
                statement.bindString(2, _tmpJson)
            }

            override fun createQuery(): String {
                // OR REPLACE makes a conflict on a unique key replace the old row instead of
                // aborting the insert.
                return "INSERT OR REPLACE INTO `projects` (`id`,`json`) VALUES (?,?)"
            }
        }
        this.deleteAdapter = ProjectDeleteAdapter(database)
        AtomicBoolean(false)
    }

    /**
     * Emits the whole table as a list, then emits again each time Room marks the projects table
     * invalidated; the one acquired query is reused for every emission.
     */
    override fun observeAll(): Flow<List<ProjectEntity>> {
        val _statement = RoomSQLiteQuery.acquire("select * from projects", 0)
        // The false argument runs each query without a wrapping transaction; the table name array
        // is what Room watches to decide when to re-run call.
        return CoroutinesRoom.createFlow(database, false, arrayOf("projects"), object : Callable<List<ProjectEntity>> {
            override fun call(): List<ProjectEntity> {
                val _cursor = database.query(_statement)
                try {
                    val _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id")
                    val _cursorIndexOfJson = getColumnIndexOrThrow(_cursor, "json")
                    // Capacity is the cursor's row count, so three rows allocate three slots; an
                    // empty table yields an empty list rather than null.
                    val _result = ArrayList<ProjectEntity>(_cursor.getCount())
                    while (_cursor.moveToNext()) {
                        val _tmpId: String?
                        _tmpId = if (_cursor.isNull(_cursorIndexOfId)) null else _cursor.getString(_cursorIndexOfId)
                        val _tmpRawJson: String?
                        if (_cursor.isNull(_cursorIndexOfJson)) {
                            _tmpRawJson = null
                        } else {
                            _tmpRawJson = _cursor.getString(_cursorIndexOfJson)
                        }
                        val _tmpData: ProjectInfo = getConverter().parseProject(_tmpRawJson)
                        // _tmpId!! throws NullPointerException when a row's id column is null,
                        // ending the emission; the json value, null or not, is handed to
                        // parseProject as it is.
                        _result.add(ProjectEntity(_tmpId!!, _tmpData))
                    }
                    return _result
                } finally {
                    _cursor.close()
                }
            }

            // The query is released once this callable is garbage collected.
            protected fun finalize() {
                _statement.release()
            }
        })
    }

    /**
     * Returns the first row whose id matches, or null when none does; LIMIT 1 stops the query
     * after one match.
     */
    override suspend fun getById(id: String): ProjectEntity? {
        val _statement = RoomSQLiteQuery.acquire("SELECT * FROM projects WHERE id == ? LIMIT 1", 1)
        val _argIndex = 1
        if (id == null)
            _statement.bindNull(_argIndex)
        else
            _statement.bindString(_argIndex, id)

        val _cancellationSignal = CancellationSignal()
        // CoroutinesRoom.execute runs the callable on Room's query dispatcher, so the caller
        // suspends instead of blocking while the cursor is read.
        return CoroutinesRoom.execute(database, false, _cancellationSignal, object : Callable<ProjectEntity?> {
            override fun call(): ProjectEntity? {
                val _cursor = database.query(_statement)
                try {
                    val _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id")
                    val _cursorIndexOfJson = getColumnIndexOrThrow(_cursor, "json")
                    val _result: ProjectEntity?
                    if (_cursor.moveToFirst()) {
                        val _tmpId: String?
                        _tmpId = if (_cursor.isNull(_cursorIndexOfId)) null else _cursor.getString(_cursorIndexOfId)
                        val _tmpRawJson: String?
                        if (_cursor.isNull(_cursorIndexOfJson)) {
                            _tmpRawJson = null
                        } else {
                            _tmpRawJson = _cursor.getString(_cursorIndexOfJson)
                        }
                        val _tmpData: ProjectInfo = getConverter().parseProject(_tmpRawJson)
                        _result = ProjectEntity(_tmpId!!, _tmpData)
                    } else {
                        _result = null
                    }
                    return _result
                } finally {
                    _cursor.close()
                    // Unlike the Flow readers, one-shot reads release the statement right after
                    // their single query, since it is never run again.
                    _statement.release()
                }
            }
        })
    }

    /**
     * Runs synchronously on the calling thread inside a transaction, so the row is committed only
     * if insert returns without throwing.
     */
    override fun insert(item: ProjectEntity) {
        // Room rejects this call on the main thread unless the database was built to allow
        // main-thread queries.
        this.database.assertNotMainThread()
        this.database.beginTransaction()
        try {
            // Acquires the shared statement, binds, runs executeInsert and releases it again.
            this.insertAdapter.insert(item)
            // Without this mark, endTransaction would roll the insert back.
            this.database.setTransactionSuccessful()
        } finally {
            this.database.endTransaction()
        }
    }

    /**
     * Same mapping as observeAll but run once: the list is a snapshot, and later changes to the
     * table are not seen.
     */
    override suspend fun getAll(): List<ProjectEntity> {
        val _statement = RoomSQLiteQuery.acquire("SELECT * FROM projects", 0)
        val _cancellationSignal = CancellationSignal()
        return CoroutinesRoom.execute(database, false, _cancellationSignal, object : Callable<List<ProjectEntity>> {
            override fun call(): List<ProjectEntity> {
                val _cursor = database.query(_statement)
                try {
                    val _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id")
                    val _cursorIndexOfJson = getColumnIndexOrThrow(_cursor, "json")
                    val _result = ArrayList<ProjectEntity>(_cursor.getCount())
                    while (_cursor.moveToNext()) {
                        val _tmpId: String?
                        _tmpId = if (_cursor.isNull(_cursorIndexOfId)) null else _cursor.getString(_cursorIndexOfId)
                        val _tmpRawJson: String?
                        if (_cursor.isNull(_cursorIndexOfJson)) {
                            _tmpRawJson = null
                        } else {
                            _tmpRawJson = _cursor.getString(_cursorIndexOfJson)
                        }
                        val _tmpData: ProjectInfo = getConverter().parseProject(_tmpRawJson)
                        _result.add(ProjectEntity(_tmpId!!, _tmpData))
                    }
                    return _result
                } finally {
                    _cursor.close()
                    _statement.release()
                }
            }
        })
    }

    /**
     * Blocking form of getAll for callers that already run off the main thread; the cursor and
     * statement are freed in finally even when mapping throws.
     */
    override fun getAllBlocking(): List<ProjectEntity> {
        val _statement = RoomSQLiteQuery.acquire("SELECT * FROM projects", 0)
        this.database.assertNotMainThread()
        val _cursor = this.database.query(_statement)
        try {
            val _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id")
            val _cursorIndexOfJson = getColumnIndexOrThrow(_cursor, "json")
            val _result = ArrayList<ProjectEntity>(_cursor.getCount())
            while (_cursor.moveToNext()) {
                val _tmpId: String?
                _tmpId = if (_cursor.isNull(_cursorIndexOfId)) null else _cursor.getString(_cursorIndexOfId)
                val _tmpRawJson: String?
                if (_cursor.isNull(_cursorIndexOfJson)) {
                    _tmpRawJson = null
                } else {
                    _tmpRawJson = _cursor.getString(_cursorIndexOfJson)
                }
                val _tmpData: ProjectInfo = getConverter().parseProject(_tmpRawJson)
                _result.add(ProjectEntity(_tmpId!!, _tmpData))
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    /**
     * Emits the project with the given id, or null while none exists, and re-queries on every
     * projects invalidation, so a later insert of that id emits the new entity.
     */
    override fun observeById(id: String): Flow<ProjectEntity?> {
        val _statement = RoomSQLiteQuery.acquire("select * from projects where id = ?", 1)
        // The id is bound once here and every re-query of the Flow reuses this binding.
        _statement.bindString(1, id)
        return CoroutinesRoom.createFlow(database, false, arrayOf("projects"), object : Callable<ProjectEntity?> {
            override fun call(): ProjectEntity? {
                val _cursor = database.query(_statement)
                try {
                    val _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id")
                    val _cursorIndexOfJson = getColumnIndexOrThrow(_cursor, "json")
                    val _result: ProjectEntity?
                    if (_cursor.moveToFirst()) {
                        val _tmpId: String?
                        _tmpId = if (_cursor.isNull(_cursorIndexOfId)) null else _cursor.getString(_cursorIndexOfId)
                        val _tmpRawJson: String?
                        if (_cursor.isNull(_cursorIndexOfJson)) {
                            _tmpRawJson = null
                        } else {
                            _tmpRawJson = _cursor.getString(_cursorIndexOfJson)
                        }
                        val _tmpData: ProjectInfo = getConverter().parseProject(_tmpRawJson)
                        _result = ProjectEntity(_tmpId!!, _tmpData)
                    } else {
                        _result = null
                    }
                    return _result
                } finally {
                    _cursor.close()
                }
            }

            // The query is released once this callable is garbage collected.
            protected fun finalize() {
                _statement.release()
            }
        })
    }

    /**
     * Synchronized so that readers on several threads, including Flow re-queries, do not race
     * while filling jsonConverter.
     */
    @Synchronized
    fun getConverter(): ProjectJsonConverter {
        if (this.jsonConverter == null) {
            this.jsonConverter = this.database.getTypeConverter(ProjectJsonConverter::class.java)
        }
        return this.jsonConverter!!
    }

    /**
     * Writes through the same INSERT OR REPLACE statement as insert, so updating an id that is not
     * yet stored adds a new row rather than doing nothing.
     */
    override suspend fun update(projectEntity: ProjectEntity) {
        // The true argument routes the callable to Room's transaction dispatcher; the transaction
        // itself is opened and closed inside call.
        CoroutinesRoom.execute(database, true, object : Callable<Unit> {
            override fun call() {
                database.beginTransaction()
                try {
                    insertAdapter.insert(projectEntity)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
        })
    }

    /**
     * Removes the row with the given id; an id with no matching row deletes nothing and does not
     * throw.
     */
    override suspend fun deleteById(id: String) {
        CoroutinesRoom.execute(database, true, object : Callable<Unit> {
            override fun call() {
                // acquire hands out the cached compiled statement unless another caller holds it,
                // in which case a fresh one is compiled for this call.
                val _stmt = deleteAdapter.acquire()
                if (id == null) {
                    _stmt.bindNull(1)
                } else {
                    _stmt.bindString(1, id)
                }
                database.beginTransaction()
                try {
                    _stmt.executeUpdateDelete()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                    // Released only after endTransaction, so the statement is held until the
                    // delete has committed or rolled back.
                    deleteAdapter.release(_stmt)
                }
            }
        })
    }
}
