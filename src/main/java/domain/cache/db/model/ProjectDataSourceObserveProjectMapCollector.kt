/*
 * Collector that passes downstream only the ProjectInfo held in each project row it receives.
 */
package domain.cache.db.model

import domain.model.ProjectInfo
import kotlinx.coroutines.flow.FlowCollector

class ProjectDataSourceObserveProjectMapCollector(private val downstream: FlowCollector<ProjectInfo>) :
    FlowCollector<ProjectEntity> {
    override suspend fun emit(value: ProjectEntity) {
        downstream.emit(value.data)
    }
}
