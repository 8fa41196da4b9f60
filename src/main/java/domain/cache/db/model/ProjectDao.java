/*
 * Project DAO with a blocking insert and a blocking read of all projects, plus Flow streams of all
 * projects or of one project by id. get, getAll, update and deleteById take a Kotlin Continuation
 * and return Object, the JVM form of suspend functions.
 */
package domain.cache.db.model;

public interface ProjectDao {

    void insert(ProjectEntity entity);

    java.util.List<ProjectEntity> getAllBlocking();

    kotlinx.coroutines.flow.Flow<java.util.List<ProjectEntity>> observeAll();

    kotlinx.coroutines.flow.Flow<ProjectEntity> observeById(String projectId);

    Object getById(String projectId, kotlin.coroutines.Continuation<? super ProjectEntity> continuation);

    Object getAll(kotlin.coroutines.Continuation<? super java.util.List<ProjectEntity>> continuation);

    Object update(ProjectEntity entity, kotlin.coroutines.Continuation<? super kotlin.Unit> continuation);

    Object deleteById(String projectId, kotlin.coroutines.Continuation<? super kotlin.Unit> continuation);
}
