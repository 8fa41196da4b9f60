package domain.cache.db.model

import domain.model.ProjectInfo

class ProjectDataSource(
    private val dao: ProjectDao,
) {
    suspend fun get(id: String): ProjectInfo? {
        return dao.getById(id)?.data
    }

    suspend fun getAll(): List<ProjectInfo> {
        return dao.getAll().map { it.data }
    }

    /**
     * Saves through update, so an id with no stored row is not inserted.
     */
    suspend fun saveProject(item: ProjectInfo) {
        val entity = ProjectEntity(id = item.id, data = item)
        dao.update(entity)
    }

}
