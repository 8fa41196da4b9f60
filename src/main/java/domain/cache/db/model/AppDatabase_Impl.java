package domain.cache.db.model;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    public volatile ProjectDaoImpl projectDao;
    public volatile LayerDaoImpl layerDao;
    public volatile SourceDaoImpl sourceDao;

    @Override
    public final k2.d_2 e(final DatabaseConfiguration databaseconfiguration) {
        final RoomOpenHelper _openHelper = new RoomOpenHelper(databaseconfiguration, new RoomOpenHelper.Delegate() {
            @Override
            public final void a(final k2.c_2 _db) {
                final l2.a_2 _database = (l2.a_2) _db;
                // All three tables store their payload as JSON text keyed by a text id; sources
                // and layers link to a project only through project_id, with no foreign key or
                // index.
                _database.k("CREATE TABLE IF NOT EXISTS `projects` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))");
                _database.k("CREATE TABLE IF NOT EXISTS `sources` (`id` TEXT NOT NULL, `project_id` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))");
                _database.k("CREATE TABLE IF NOT EXISTS `layers` (`id` TEXT NOT NULL, `project_id` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // Row 42 holds the schema identity hash. Room compares it on open to detect a
                // schema change, so it must change whenever the tables do.
                _database.k("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _database.k("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '53ee3c866c11858e6c9b928f21d48a4e')");
            }

            @Override
            public final RoomOpenHelper.ValidationResult b(
                    final k2.c_2 _db) {
                final HashMap<String, j2.d_2.a_2> _columnsProjects = new HashMap<String, j2.d_2.a_2>(2);
                // id is primary key position 1; the other columns use 0, meaning they are not part
                // of the key.
                _columnsProjects.put("id", new j2.d_2.a_2("id", "TEXT", true, 1, null, 1));
                _columnsProjects.put("json", new j2.d_2.a_2("json", "TEXT", true, 0, null, 1));
                final HashSet<j2.d_2.b_2> _foreignKeysProjects = new HashSet<j2.d_2.b_2>(0);
                final HashSet<j2.d_2.d_3> _indicesProjects = new HashSet<j2.d_2.d_3>(0);
                final j2.d_2 _infoProjects = new j2.d_2("projects", _columnsProjects, _foreignKeysProjects, _indicesProjects);
                final j2.d_2 _existingProjects = j2.d_2.a(_db, "projects");
                if (!_infoProjects.equals(_existingProjects)) {
                    return new RoomOpenHelper.ValidationResult(false, "projects(domain.cache.db.model.ProjectEntity).\n"
                            + " Expected:\n" + _infoProjects + "\n"
                            + " Found:\n" + _existingProjects);
                }
                final HashMap<String, j2.d_2.a_2> _columnsSources = new HashMap<String, j2.d_2.a_2>(3);
                _columnsSources.put("id", new j2.d_2.a_2("id", "TEXT", true, 1, null, 1));
                _columnsSources.put("project_id", new j2.d_2.a_2("project_id", "TEXT", true, 0, null, 1));
                _columnsSources.put("json", new j2.d_2.a_2("json", "TEXT", true, 0, null, 1));
                final HashSet<j2.d_2.b_2> _foreignKeysSources = new HashSet<j2.d_2.b_2>(0);
                final HashSet<j2.d_2.d_3> _indicesSources = new HashSet<j2.d_2.d_3>(0);
                final j2.d_2 _infoSources = new j2.d_2("sources", _columnsSources, _foreignKeysSources, _indicesSources);
                final j2.d_2 _existingSources = j2.d_2.a(_db, "sources");
                if (!_infoSources.equals(_existingSources)) {
                    return new RoomOpenHelper.ValidationResult(false, "sources(domain.cache.db.model.SourceEntity).\n"
                            + " Expected:\n" + _infoSources + "\n"
                            + " Found:\n" + _existingSources);
                }
                final HashMap<String, j2.d_2.a_2> _columnsLayers = new HashMap<String, j2.d_2.a_2>(3);
                _columnsLayers.put("id", new j2.d_2.a_2("id", "TEXT", true, 1, null, 1));
                _columnsLayers.put("project_id", new j2.d_2.a_2("project_id", "TEXT", true, 0, null, 1));
                _columnsLayers.put("json", new j2.d_2.a_2("json", "TEXT", true, 0, null, 1));
                final HashSet<j2.d_2.b_2> _foreignKeysLayers = new HashSet<j2.d_2.b_2>(0);
                final HashSet<j2.d_2.d_3> _indicesLayers = new HashSet<j2.d_2.d_3>(0);
                final j2.d_2 _infoLayers = new j2.d_2("layers", _columnsLayers, _foreignKeysLayers, _indicesLayers);
                final j2.d_2 _existingLayers = j2.d_2.a(_db, "layers");
                if (!_infoLayers.equals(_existingLayers)) {
                    return new RoomOpenHelper.ValidationResult(false, "layers(domain.cache.db.model.LayerEntity).\n"
                            + " Expected:\n" + _infoLayers + "\n"
                            + " Found:\n" + _existingLayers);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        });
        final Context _context = databaseconfiguration.b;
        final String _name = databaseconfiguration.c;
        // Fails early without a context, since the helper cannot open a file without one.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        // The name can be null, which gives an in-memory database with the usual helper.
        return new l2.b_2(_context, _name, _openHelper, false);
    }

    @Override
    public final List f() {
        // No auto migrations are declared, so schema changes need the identity hash and migrations
        // handled elsewhere.
        return Arrays.asList(new i2.b_2[0]);
    }

    @Override
    public final Set<Class<? extends i2.a_2>> g() {
        return new HashSet<>();
    }

    @Override
    public final InvalidationTracker d() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only these three tables are observed for changes. A new table must be added here, or
        // flows reading it will not refresh.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "projects","sources","layers");
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> h() {
        final HashMap _typeConvertersMap = new HashMap<>();
        // Each DAO is paired with its converter, which turns the JSON column into entities.
        _typeConvertersMap.put(ProjectDao.class, Arrays.asList(new Class[]{ProjectConverter.class}));
        _typeConvertersMap.put(LayerDao.class, Arrays.asList(new Class[]{LayerConverter.class}));
        _typeConvertersMap.put(SourceDao.class, Arrays.asList(new Class[]{SourceConverter.class}));
        return _typeConvertersMap;
    }

    @Override
    public final ProjectDao projectDao() {
        // Double-checked lazy creation. The volatile field lets the unlocked read see a fully
        // built DAO, and the recheck inside the lock ensures only one instance is made per
        // database.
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
    public final SourceDao sourceDao() {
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
    public final LayerDao layerDao() {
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
