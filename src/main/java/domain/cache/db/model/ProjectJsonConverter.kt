/*
 * Parses JSON text from Room's project column into ProjectInfo with Gson; this class only parses
 * and has no method that writes JSON back.
 */
package domain.cache.db.model

import androidx.room.ProvidedTypeConverter
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import domain.model.ProjectInfo
import framework.logger.Logger

@ProvidedTypeConverter
class ProjectJsonConverter(
    val gson: Gson,
    private val loggerOld: Logger,
) {

    @TypeConverter
    fun parseProject(json: String?): ProjectInfo {
        val info: ProjectInfo? = try {
            // Gson returns null for null input, and a syntax error is logged and also gives null,
            // so the !! throws in both cases.
            gson.fromJson(json, ProjectInfo::class.java)
        } catch (e: JsonSyntaxException) {
            loggerOld.error(e)
            null
        }
        return info!!
    }

}
