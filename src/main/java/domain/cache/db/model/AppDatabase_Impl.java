/*
 * Room database implementation over three tables: projects, sources and layers. Each table stores
 * a TEXT id primary key and a TEXT json column, and sources and layers also store a project_id.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, validates and drops these tables
 * and runs registered callbacks. It also stamps room_master_table with the same identity hash that
 * is passed to the helper. Each DAO getter creates its implementation lazily, once, under
 * double-checked locking on a volatile field.
 */
package domain.cache.db.model;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile, so a thread that sees a non-null value on the unlocked fast path also sees a fully
     * constructed DAO.
     */
    public volatile ProjectDaoImpl projectDao;
    public volatile LayerDaoImpl layerDao;
    public volatile SourceDaoImpl sourceDao;

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration databaseconfiguration) {
        // 4 is the schema version handed to Room. Room compares the stored identity hash with the
        // two hash arguments at the end of this call, so a schema change must update the version
        // and all three hash copies together.
        final RoomOpenHelper _openHelper = new RoomOpenHelper(databaseconfiguration, new RoomOpenHelper.Delegate(4) {
            @Override
            public final void createAllTables(final SupportSQLiteDatabase _db) {
                final SupportSQLiteDatabase _database = _db;
                // The project_id columns have no foreign key or index, so deleting a project
                // leaves its sources and layers rows in place.
                _database.execSQL("CREATE TABLE IF NOT EXISTS `projects` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))");
                _database.execSQL("CREATE TABLE IF NOT EXISTS `sources` (`id` TEXT NOT NULL, `project_id` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))");
                _database.execSQL("CREATE TABLE IF NOT EXISTS `layers` (`id` TEXT NOT NULL, `project_id` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))");
                _database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the identity hash. It must equal the hash strings passed to
                // RoomOpenHelper below, or opening the database fails Room's identity check.
                _database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '53ee3c866c11858e6c9b928f21d48a4e')");
            }

            @Override
            public final RoomOpenHelper.ValidationResult onValidateSchema(
                    final SupportSQLiteDatabase _db) {
                // Each table is checked by building the expected TableInfo and comparing it with
                // TableInfo.read on the live database. In each Column, the fourth argument is the
                // primary key position: 1 for id and 0 for the other columns. All columns are TEXT
                // and NOT NULL.
                final HashMap<String, TableInfo.Column> _columnsProjects = new HashMap<String, TableInfo.Column>(2);
                _columnsProjects.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsProjects.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysProjects = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesProjects = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoProjects = new TableInfo("projects", _columnsProjects, _foreignKeysProjects, _indicesProjects);
                final TableInfo _existingProjects = TableInfo.read(_db, "projects");
                // Returns on the first mismatch, so tables after a failing one are not checked.
                // The message shows the expected and found TableInfo for that table only.
                if (!_infoProjects.equals(_existingProjects)) {
                    return new RoomOpenHelper.ValidationResult(false, "projects(domain.cache.db.model.ProjectEntity).\n"
                            + " Expected:\n" + _infoProjects + "\n"
                            + " Found:\n" + _existingProjects);
                }
                final HashMap<String, TableInfo.Column> _columnsSources = new HashMap<String, TableInfo.Column>(3);
                _columnsSources.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsSources.put("project_id", new TableInfo.Column("project_id", "TEXT", true, 0, null, 1));
                _columnsSources.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSources = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSources = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSources = new TableInfo("sources", _columnsSources, _foreignKeysSources, _indicesSources);
                final TableInfo _existingSources = TableInfo.read(_db, "sources");
                if (!_infoSources.equals(_existingSources)) {
                    return new RoomOpenHelper.ValidationResult(false, "sources(domain.cache.db.model.SourceEntity).\n"
                            + " Expected:\n" + _infoSources + "\n"
                            + " Found:\n" + _existingSources);
                }
                final HashMap<String, TableInfo.Column> _columnsLayers = new HashMap<String, TableInfo.Column>(3);
                _columnsLayers.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsLayers.put("project_id", new TableInfo.Column("project_id", "TEXT", true, 0, null, 1));
                _columnsLayers.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysLayers = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesLayers = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLayers = new TableInfo("layers", _columnsLayers, _foreignKeysLayers, _indicesLayers);
                final TableInfo _existingLayers = TableInfo.read(_db, "layers");
                if (!_infoLayers.equals(_existingLayers)) {
                    return new RoomOpenHelper.ValidationResult(false, "layers(domain.cache.db.model.LayerEntity).\n"
                            + " Expected:\n" + _infoLayers + "\n"
                            + " Found:\n" + _existingLayers);
                }
                // Reached only when all three tables match their expected shape exactly.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public final void dropAllTables(final SupportSQLiteDatabase _db) {
                // Only the three data tables are dropped. room_master_table stays and is
                // overwritten by the INSERT OR REPLACE in createAllTables.
                _db.execSQL("DROP TABLE IF EXISTS `projects`");
                _db.execSQL("DROP TABLE IF EXISTS `sources`");
                _db.execSQL("DROP TABLE IF EXISTS `layers`");
                // mCallbacks is null when no callback was registered, so each callback loop checks
                // for null first.
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public final void onCreate(final SupportSQLiteDatabase _db) {
                // The tables already exist at this point, from createAllTables, so callbacks only
                // observe creation.
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onCreate(_db);
                    }
                }
            }

            // The invalidation tracker is attached here; without it the flows of the DAOs
            // would never see a table change.
            @Override
            public final void onOpen(final SupportSQLiteDatabase _db) {
                // The open database is stored and the tracker attached before any callback's
                // onOpen runs, so callbacks find both in place.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onOpen(_db);
                    }
                }
            }
        }, "53ee3c866c11858e6c9b928f21d48a4e", "53ee3c866c11858e6c9b928f21d48a4e");
        final Context _context = databaseconfiguration.context;
        final String _name = databaseconfiguration.name;
        // Only the context is required. A null name is passed through, which
        // SupportSQLiteOpenHelper treats as an in-memory database.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        // The RoomOpenHelper built above becomes the callback, so the factory's helper routes
        // create, open and upgrade events through it.
        return databaseconfiguration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openHelper).build());
    }

    @Override
    public final List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto-migrations are declared, so version changes rely on migrations supplied
        // elsewhere in the configuration.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables or views. The tracker watches exactly the three table
        // names created above, and a table missing from this list would never report changes.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "projects","sources","layers");
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO interface is mapped to the single JSON converter class it requires, for example
        // ProjectDao to ProjectJsonConverter.
        final HashMap _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(ProjectDao.class, Arrays.asList(new Class[]{ProjectJsonConverter.class}));
        _typeConvertersMap.put(LayerDao.class, Arrays.asList(new Class[]{LayerJsonConverter.class}));
        _typeConvertersMap.put(SourceDao.class, Arrays.asList(new Class[]{SourceJsonConverter.class}));
        return _typeConvertersMap;
    }

    @Override
    public final void clearAllTables() {
        // Refuses to run on the main thread, since three deletes inside a transaction can block
        // it.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // The writable database is opened before the try, so if opening fails no transaction is
        // begun or ended. Inside, all three deletes form one transaction: if any DELETE throws,
        // setTransactionSuccessful is skipped and endTransaction rolls every table back.
        try {
            super.beginTransaction();
            // DELETE empties rows but keeps the tables and room_master_table, so no schema work is
            // needed afterward.
            _db.execSQL("DELETE FROM `projects`");
            _db.execSQL("DELETE FROM `sources`");
            _db.execSQL("DELETE FROM `layers`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public final ProjectDao projectDao() {
        // The first check avoids locking once the DAO exists. The second check inside synchronized
        // stops two threads that both saw null from creating two instances.
        if (projectDao != null) {
            return projectDao;
        } else {
            synchronized(this) {
                if (projectDao == null) {
                    projectDao = new ProjectDaoImpl(this);
                }
                return projectDao;
            }
        }
    }

    @Override
    public final LayerDao itemDao() {
        if (sourceDao != null) {
            return sourceDao;
        } else {
            synchronized(this) {
                if(sourceDao == null) {
                    sourceDao = new SourceDaoImpl(this);
                }
                return sourceDao;
            }
        }
    }

    @Override
    public final SourceDao layerDao() {
        if (layerDao != null) {
            return layerDao;
        } else {
            synchronized(this) {
                if(layerDao == null) {
                    layerDao = new LayerDaoImpl(this);
                }
                return layerDao;
            }
        }
    }
}
