/*
 * Converts LayerInfo to and from JSON text with Gson for Room's json column. The converter
 * instance is supplied when the database is built.
 */
package domain.cache.db.model

import androidx.room.ProvidedTypeConverter
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import domain.model.LayerInfo
import framework.logger.Logger

@ProvidedTypeConverter
class LayerJsonConverter(
    private val gson: Gson,
    private val loggerOld: Logger,
) {

    @TypeConverter
    fun fromLayerInfo(info: LayerInfo?): String = gson.toJson(info)

    @TypeConverter
    fun toLayerInfo(json: String): LayerInfo {
        // Malformed JSON is logged, and then the !! below throws. JSON that Gson parses to null
        // also throws there.
        val info: LayerInfo? = try {
            gson.fromJson(json, LayerInfo::class.java)
        } catch (e: JsonSyntaxException) {
            loggerOld.error(e)
            null
        }
        return info!!
    }
}
