/*
 * Holds one projects row: the id column and the ProjectInfo that ProjectDaoImpl keeps as JSON in
 * the json column.
 */
package domain.cache.db.model

import domain.model.ProjectInfo

data class ProjectEntity(
    val id: String,
    val data: ProjectInfo
)
