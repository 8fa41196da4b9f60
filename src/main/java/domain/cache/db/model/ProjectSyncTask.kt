/*
 * Folds side-table rows into each stored project. Rows from itemDao are appended to the project's
 * sources, and rows from layerDao to its layers. A project is written back only if the merge
 * changed it, and both side tables are cleared afterwards.
 */
package domain.cache.db.model

class ProjectSyncTask(
    private val database: AppDatabase,
) : Runnable {
    override fun run() {
        for (item in database.projectDao().getAllBlocking()) {

            val projectOldSources = item.data.sources
            val itemSources = database.itemDao().getLayersForProject(item.id)
                .map { it.data }
            val projectSyncSources = projectOldSources + itemSources
            val projectWithSources = item.data.copy(sources = projectSyncSources)

            val projectOldLayers = item.data.layers
            val sourceLayers = database.layerDao().getSourcesForProject(item.id)
                .map { it.data }
            val projectSyncLayers = projectOldLayers + sourceLayers
            val mergedProject = projectWithSources.copy(layers = projectSyncLayers)

            // For example, a project with 2 sources and 1 itemDao row ends with 3 sources. With no
            // side rows, the merged copy equals the original.
            if (mergedProject == item.data) continue

            val itemSync = ProjectEntity(item.id, mergedProject)
            database.projectDao().insert(itemSync)
        }
        // These deletes run only after every project has read its rows.
        database.itemDao().deleteAll()
        database.layerDao().deleteAll()
    }
}
