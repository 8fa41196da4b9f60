package domain.cache.db.model

import domain.model.ProjectInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow

class ProjectDataSource(
    val dao: ProjectDao,
) {
    suspend fun getProject(id: String): ProjectInfo? {
        return dao.getById(id)?.data
    }

    suspend fun getAllProjects(): List<ProjectInfo> {
        return dao.getAll().map { it.data }
    }

    /**
     * Saves through update, an INSERT OR REPLACE, so an id with no stored row is inserted.
     */
    suspend fun saveProject(item: ProjectInfo) {
        val entity = ProjectEntity(id = item.id, data = item)
        dao.update(entity)
    }

    /**
     * Emits the stored projects now and again after every change to the projects table.
     */
    fun observeAll(): Flow<List<ProjectInfo>> = ProjectDataSourceObserveAllMap(dao.observeAll())

    /**
     * Emits the project now and after each change; nothing is emitted while no row has this id.
     */
    fun observeProject(id: String): Flow<ProjectInfo> = flow {
        dao.observeById(id).filterNotNull().collect(ProjectDataSourceObserveProjectMapCollector(this))
    }

}
