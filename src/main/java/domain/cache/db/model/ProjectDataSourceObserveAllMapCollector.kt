/*
 * Collector that takes lists of project rows and passes downstream a list of each row's data,
 * keeping the order.
 */
package domain.cache.db.model

import domain.model.ProjectInfo
import kotlinx.coroutines.flow.FlowCollector

class ProjectDataSourceObserveAllMapCollector(private val downstream: FlowCollector<List<ProjectInfo>>) :
    FlowCollector<List<ProjectEntity>> {
    override suspend fun emit(value: List<ProjectEntity>) {
        downstream.emit(value.map { it.data })
    }
}
