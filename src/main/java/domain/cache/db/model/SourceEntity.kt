/*
 * Holds one sources row; groupId carries that row's project_id column, as SourceDaoImpl fills it.
 */
package domain.cache.db.model

import domain.model.SourceInfo

data class SourceEntity(
    val id: String,
    val groupId: String,

    val data: SourceInfo
)
