/*
 * Flow over stored project rows that, when collected, emits each list of rows as their ProjectInfo
 * values in the same order.
 */
package domain.cache.db.model

import domain.model.ProjectInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProjectDataSourceObserveAllMap(private val upstream: Flow<List<ProjectEntity>>) :
    Flow<List<ProjectInfo>> {
    override suspend fun collect(collector: FlowCollector<List<ProjectInfo>>) {
        val c = ProjectDataSourceObserveAllMapCollector(collector)
        upstream.collect(c)
    }
}
