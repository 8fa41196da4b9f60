package domain.cache.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import domain.model.LayerInfo

/**
 * Room row of the layers table, keyed by id; project_id maps to groupId and json holds LayerInfo.
 */
@Entity(tableName = "layers")
data class LayerEntity(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "project_id") val groupId: String,
    @ColumnInfo(name = "json") val data: LayerInfo,
)
